// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.sso.admin;

public interface ComputerManagementService extends com.vmware.vim.binding.vmodl.ManagedObject {
}
