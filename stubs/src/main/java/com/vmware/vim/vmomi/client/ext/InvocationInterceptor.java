// Stands in for the management server's client binding (outside code): a hook around each invocation.
package com.vmware.vim.vmomi.client.ext;

/**
 * Called before and after each invocation of a stub method.
 */
public interface InvocationInterceptor {
   void beginInvocation(InvocationContext context);

   void completeInvocation(InvocationContext context, boolean success);
}
