// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.alarm;

public class AlarmState extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) {
      this.entity = entity;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference alarm;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getAlarm() {
      return alarm;
   }

   public void setAlarm(com.vmware.vim.binding.vmodl.ManagedObjectReference alarm) {
      this.alarm = alarm;
   }

   public com.vmware.vim.binding.vim.ManagedEntity.Status overallStatus;

   public com.vmware.vim.binding.vim.ManagedEntity.Status getOverallStatus() {
      return overallStatus;
   }

   public void setOverallStatus(com.vmware.vim.binding.vim.ManagedEntity.Status overallStatus) {
      this.overallStatus = overallStatus;
   }

   public java.util.Calendar time;

   public java.util.Calendar getTime() {
      return time;
   }

   public void setTime(java.util.Calendar time) {
      this.time = time;
   }

   public Boolean acknowledged;

   public Boolean getAcknowledged() {
      return acknowledged;
   }

   public void setAcknowledged(Boolean acknowledged) {
      this.acknowledged = acknowledged;
   }
}
