// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class EventEx extends com.vmware.vim.binding.vim.event.Event {
   private static final long serialVersionUID = 1L;

   public String eventTypeId;

   public String getEventTypeId() {
      return eventTypeId;
   }

   public void setEventTypeId(String eventTypeId) {
      this.eventTypeId = eventTypeId;
   }

   public String severity;

   public String getSeverity() {
      return severity;
   }

   public void setSeverity(String severity) {
      this.severity = severity;
   }

   public String message;

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public com.vmware.vim.binding.vmodl.KeyAnyValue[] arguments;

   public com.vmware.vim.binding.vmodl.KeyAnyValue[] getArguments() {
      return arguments;
   }

   public void setArguments(com.vmware.vim.binding.vmodl.KeyAnyValue[] arguments) {
      this.arguments = arguments;
   }

   public String objectId;

   public String getObjectId() {
      return objectId;
   }

   public void setObjectId(String objectId) {
      this.objectId = objectId;
   }

   public String objectType;

   public String getObjectType() {
      return objectType;
   }

   public void setObjectType(String objectType) {
      this.objectType = objectType;
   }

   public String objectName;

   public String getObjectName() {
      return objectName;
   }

   public void setObjectName(String objectName) {
      this.objectName = objectName;
   }
}
