// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class EventFilterSpec extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vim.event.EventFilterSpec.ByEntity entity;

   public com.vmware.vim.binding.vim.event.EventFilterSpec.ByEntity getEntity() {
      return entity;
   }

   public void setEntity(com.vmware.vim.binding.vim.event.EventFilterSpec.ByEntity entity) {
      this.entity = entity;
   }

   public Integer eventChainId;

   public Integer getEventChainId() {
      return eventChainId;
   }

   public void setEventChainId(Integer eventChainId) {
      this.eventChainId = eventChainId;
   }

   public static class ByEntity extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() {
         return entity;
      }

      public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) {
         this.entity = entity;
      }

      public com.vmware.vim.binding.vim.event.EventFilterSpec.RecursionOption recursion;

      public com.vmware.vim.binding.vim.event.EventFilterSpec.RecursionOption getRecursion() {
         return recursion;
      }

      public void setRecursion(com.vmware.vim.binding.vim.event.EventFilterSpec.RecursionOption recursion) {
         this.recursion = recursion;
      }
   }

   public enum RecursionOption {
      self, children, all;
   }
}
