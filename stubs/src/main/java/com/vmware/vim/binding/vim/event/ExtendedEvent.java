// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class ExtendedEvent extends com.vmware.vim.binding.vim.event.Event {
   private static final long serialVersionUID = 1L;

   public String eventTypeId;

   public String getEventTypeId() {
      return eventTypeId;
   }

   public void setEventTypeId(String eventTypeId) {
      this.eventTypeId = eventTypeId;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference managedObject;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getManagedObject() {
      return managedObject;
   }

   public void setManagedObject(com.vmware.vim.binding.vmodl.ManagedObjectReference managedObject) {
      this.managedObject = managedObject;
   }
}
