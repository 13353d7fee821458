package com.vmware.vise.vim.commons.vmomi.request;

import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

/**
 * Adds what one concern needs to the request context of each VMOMI invocation.
 */
public interface ManagedObjectContextHandler {

   /**
    * @param requestContext the request context being built for the invocation
    * @param icontext the invocation
    */
   void handle(RequestContextImpl requestContext, InvocationContext icontext);
}
