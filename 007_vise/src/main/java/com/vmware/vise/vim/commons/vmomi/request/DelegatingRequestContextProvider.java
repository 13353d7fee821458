/*
 * Builds a VMOMI RequestContext for each invocation by passing one fresh RequestContextImpl
 * through the registered ManagedObjectContextHandler objects in list order, each adding its
 * entries. A handler that throws is logged at warn level and skipped, so later handlers still run
 * and a partly filled context is returned.
 */
package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegatingRequestContextProvider implements RequestContextProvider {

   private static final Log _logger = LogFactory
            .getLog(DelegatingRequestContextProvider.class);

   protected final List<ManagedObjectContextHandler> handlers;

   public DelegatingRequestContextProvider(ManagedObjectContextHandler... handlers) {
      // A CopyOnWriteArrayList lets callers change the list returned by getHandlers while
      // getRequestContext iterates it, and each loop sees the list as it was when it began.
      this.handlers = new CopyOnWriteArrayList<ManagedObjectContextHandler>(
               handlers);
   }

   public List<ManagedObjectContextHandler> getHandlers() {
      return handlers;
   }

   @Override
   public RequestContext getRequestContext(InvocationContext icontext) {
      RequestContextImpl requestContext = new RequestContextImpl();
      for (ManagedObjectContextHandler handler : handlers) {
         try {
            handler.handle(requestContext, icontext);
         } catch (Exception e) {
            if (_logger.isWarnEnabled()) {
               String methodName = icontext.getMethod().getName();
               String type = icontext.getMoRef().getType();
               _logger.warn(
                        "Failed to generate RequestContext for " + type + "#"
                                 + methodName, e);
            }
         }
      }

      return requestContext;
   }
}
