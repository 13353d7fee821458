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
   public java.util.Calendar queueTime;

   public java.util.Calendar getQueueTime() {
      return queueTime;
   }

   public void setQueueTime(java.util.Calendar queueTime) {
      this.queueTime = queueTime;
   }

   public java.util.Calendar startTime;

   public java.util.Calendar getStartTime() {
      return startTime;
   }

   public void setStartTime(java.util.Calendar startTime) {
      this.startTime = startTime;
   }

   public java.util.Calendar completeTime;

   public java.util.Calendar getCompleteTime() {
      return completeTime;
   }

   public void setCompleteTime(java.util.Calendar completeTime) {
      this.completeTime = completeTime;
   }

   public Integer progress;

   public Integer getProgress() {
      return progress;
   }

   public void setProgress(Integer progress) {
      this.progress = progress;
   }

   public boolean cancelable;

   public boolean isCancelable() {
      return cancelable;
   }

   public void setCancelable(boolean cancelable) {
      this.cancelable = cancelable;
   }

   public int eventChainId;

   public int getEventChainId() {
      return eventChainId;
   }

   public void setEventChainId(int eventChainId) {
      this.eventChainId = eventChainId;
   }

   public String parentTaskKey;

   public String getParentTaskKey() {
      return parentTaskKey;
   }

   public void setParentTaskKey(String parentTaskKey) {
      this.parentTaskKey = parentTaskKey;
   }

   public String rootTaskKey;

   public String getRootTaskKey() {
      return rootTaskKey;
   }

   public void setRootTaskKey(String rootTaskKey) {
      this.rootTaskKey = rootTaskKey;
   }
   public enum State {
      queued, running, success, error;
   }
}
