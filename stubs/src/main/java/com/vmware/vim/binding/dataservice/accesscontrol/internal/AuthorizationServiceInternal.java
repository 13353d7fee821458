// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.dataservice.accesscontrol.internal;

public interface AuthorizationServiceInternal extends com.vmware.vim.binding.vmodl.ManagedObject {
}
