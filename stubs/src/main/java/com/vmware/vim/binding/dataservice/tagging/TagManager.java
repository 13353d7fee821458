// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.dataservice.tagging;

public interface TagManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   public static class AttachTagsResult extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference object;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getObject() {
         return object;
      }

      public void setObject(com.vmware.vim.binding.vmodl.ManagedObjectReference object) {
         this.object = object;
      }

      public com.vmware.vim.binding.vmodl.MethodFault fault;

      public com.vmware.vim.binding.vmodl.MethodFault getFault() {
         return fault;
      }

      public void setFault(com.vmware.vim.binding.vmodl.MethodFault fault) {
         this.fault = fault;
      }
   }
   public static class DetachTagsResult extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference object;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getObject() {
         return object;
      }

      public void setObject(com.vmware.vim.binding.vmodl.ManagedObjectReference object) {
         this.object = object;
      }

      public com.vmware.vim.binding.vmodl.MethodFault fault;

      public com.vmware.vim.binding.vmodl.MethodFault getFault() {
         return fault;
      }

      public void setFault(com.vmware.vim.binding.vmodl.MethodFault fault) {
         this.fault = fault;
      }
   }
}
