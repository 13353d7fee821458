// Stands in for the management server's client binding (outside code): a hook that calls several hooks.
package com.vmware.vim.vmomi.client.ext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls the interceptors added to it, in the order they were added.
 */
public class AggregationInvocationInterceptor implements InvocationInterceptor {
   private final List<InvocationInterceptor> _interceptors =
         new CopyOnWriteArrayList<InvocationInterceptor>();

   public void addInvocationInterceptor(InvocationInterceptor interceptor) {
      _interceptors.add(interceptor);
   }

   @Override
   public void beginInvocation(InvocationContext context) {
      for (InvocationInterceptor interceptor : _interceptors) {
         interceptor.beginInvocation(context);
      }
   }

   @Override
   public void completeInvocation(InvocationContext context, boolean success) {
      for (InvocationInterceptor interceptor : _interceptors) {
         interceptor.completeInvocation(context, success);
      }
   }
}
