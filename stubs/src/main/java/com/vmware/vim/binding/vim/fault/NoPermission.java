// Stands in for the management server's client binding (outside code): a fault.
package com.vmware.vim.binding.vim.fault;

public class NoPermission extends com.vmware.vim.binding.vmodl.fault.SecurityError {
   private static final long serialVersionUID = 1L;

   public NoPermission() {
   }

   public NoPermission(String message) {
      super(message);
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference object;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getObject() {
      return object;
   }

   public void setObject(com.vmware.vim.binding.vmodl.ManagedObjectReference object) {
      this.object = object;
   }

   public String privilegeId;

   public String getPrivilegeId() {
      return privilegeId;
   }

   public void setPrivilegeId(String privilegeId) {
      this.privilegeId = privilegeId;
   }
}
