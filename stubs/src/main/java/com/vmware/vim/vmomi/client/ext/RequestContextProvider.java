// Stands in for the management server's client binding (outside code): the source of each request's context.
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.vmomi.core.RequestContext;

/**
 * Gives the request context (e.g. the operation id) sent with an invocation.
 */
public interface RequestContextProvider {
   RequestContext getRequestContext(InvocationContext context);
}
