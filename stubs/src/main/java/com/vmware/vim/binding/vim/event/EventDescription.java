// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class EventDescription extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vim.ElementDescription[] category;

   public com.vmware.vim.binding.vim.ElementDescription[] getCategory() {
      return category;
   }

   public void setCategory(com.vmware.vim.binding.vim.ElementDescription[] category) {
      this.category = category;
   }

   public com.vmware.vim.binding.vim.event.EventDescription.EventDetail[] eventInfo;

   public com.vmware.vim.binding.vim.event.EventDescription.EventDetail[] getEventInfo() {
      return eventInfo;
   }

   public void setEventInfo(com.vmware.vim.binding.vim.event.EventDescription.EventDetail[] eventInfo) {
      this.eventInfo = eventInfo;
   }

   public static class EventDetail extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.TypeName key;

      public com.vmware.vim.binding.vmodl.TypeName getKey() {
         return key;
      }

      public void setKey(com.vmware.vim.binding.vmodl.TypeName key) {
         this.key = key;
      }

      public String description;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String category;

      public String getCategory() {
         return category;
      }

      public void setCategory(String category) {
         this.category = category;
      }

      public String formatOnDatacenter;

      public String getFormatOnDatacenter() {
         return formatOnDatacenter;
      }

      public void setFormatOnDatacenter(String formatOnDatacenter) {
         this.formatOnDatacenter = formatOnDatacenter;
      }

      public String formatOnComputeResource;

      public String getFormatOnComputeResource() {
         return formatOnComputeResource;
      }

      public void setFormatOnComputeResource(String formatOnComputeResource) {
         this.formatOnComputeResource = formatOnComputeResource;
      }

      public String formatOnHost;

      public String getFormatOnHost() {
         return formatOnHost;
      }

      public void setFormatOnHost(String formatOnHost) {
         this.formatOnHost = formatOnHost;
      }

      public String formatOnVm;

      public String getFormatOnVm() {
         return formatOnVm;
      }

      public void setFormatOnVm(String formatOnVm) {
         this.formatOnVm = formatOnVm;
      }

      public String fullFormat;

      public String getFullFormat() {
         return fullFormat;
      }

      public void setFullFormat(String fullFormat) {
         this.fullFormat = fullFormat;
      }

      public String longDescription;

      public String getLongDescription() {
         return longDescription;
      }

      public void setLongDescription(String longDescription) {
         this.longDescription = longDescription;
      }
   }
}
