// Stands in for the management server's client binding (outside code): a stub of a managed object.
package com.vmware.vim.vmomi.core;

/**
 * What every stub has besides the managed object's methods: the request context it sends.
 */
public interface Stub {
   RequestContext _getRequestContext();

   void _setRequestContext(RequestContext context);
}
