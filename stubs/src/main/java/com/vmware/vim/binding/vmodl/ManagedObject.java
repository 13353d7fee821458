// Stands in for the management server's client binding (outside code): a managed object (a stub of the client).
package com.vmware.vim.binding.vmodl;

/**
 * A managed object on the server, reached through a stub that the client creates.
 */
public interface ManagedObject {
   ManagedObjectReference _getRef();
}
