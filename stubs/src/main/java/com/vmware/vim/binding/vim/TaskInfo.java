// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class TaskInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference task;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getTask() {
      return task;
   }

   public void setTask(com.vmware.vim.binding.vmodl.ManagedObjectReference task) {
      this.task = task;
   }

   public com.vmware.vim.binding.vim.TaskInfo.State state;

   public com.vmware.vim.binding.vim.TaskInfo.State getState() {
      return state;
   }

   public void setState(com.vmware.vim.binding.vim.TaskInfo.State state) {
      this.state = state;
   }

   public com.vmware.vim.binding.vmodl.MethodFault error;

   public com.vmware.vim.binding.vmodl.MethodFault getError() {
      return error;
   }

   public void setError(com.vmware.vim.binding.vmodl.MethodFault error) {
      this.error = error;
   }

   public Object result;

   public Object getResult() {
      return result;
   }

   public void setResult(Object result) {
      this.result = result;
   }

   public String descriptionId;

   public String getDescriptionId() {
      return descriptionId;
   }

   public void setDescriptionId(String descriptionId) {
      this.descriptionId = descriptionId;
   }

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference entity;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getEntity() {
      return entity;
   }

   public void setEntity(com.vmware.vim.binding.vmodl.ManagedObjectReference entity) {
      this.entity = entity;
   }

   public String entityName;

   public String getEntityName() {
      return entityName;
   }

   public void setEntityName(String entityName) {
      this.entityName = entityName;
   }
   public enum State {
      queued, running, success, error;
   }
}
