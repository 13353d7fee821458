// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.alarm;

public class AlarmInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String description;

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference alarm;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getAlarm() {
      return alarm;
   }

   public void setAlarm(com.vmware.vim.binding.vmodl.ManagedObjectReference alarm) {
      this.alarm = alarm;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) {
      this.entity = entity;
   }
}
