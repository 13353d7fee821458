// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.event;

public class Event extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public int key;

   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   public int chainId;

   public int getChainId() {
      return chainId;
   }

   public void setChainId(int chainId) {
      this.chainId = chainId;
   }

   public java.util.Calendar createdTime;

   public java.util.Calendar getCreatedTime() {
      return createdTime;
   }

   public void setCreatedTime(java.util.Calendar createdTime) {
      this.createdTime = createdTime;
   }

   public String userName;

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String fullFormattedMessage;

   public String getFullFormattedMessage() {
      return fullFormattedMessage;
   }

   public void setFullFormattedMessage(String fullFormattedMessage) {
      this.fullFormattedMessage = fullFormattedMessage;
   }

   public String changeTag;

   public String getChangeTag() {
      return changeTag;
   }

   public void setChangeTag(String changeTag) {
      this.changeTag = changeTag;
   }

   public com.vmware.vim.binding.vim.event.VmEventArgument vm;

   public com.vmware.vim.binding.vim.event.VmEventArgument getVm() {
      return vm;
   }

   public void setVm(com.vmware.vim.binding.vim.event.VmEventArgument vm) {
      this.vm = vm;
   }

   public com.vmware.vim.binding.vim.event.HostEventArgument host;

   public com.vmware.vim.binding.vim.event.HostEventArgument getHost() {
      return host;
   }

   public void setHost(com.vmware.vim.binding.vim.event.HostEventArgument host) {
      this.host = host;
   }

   public com.vmware.vim.binding.vim.event.DatacenterEventArgument datacenter;

   public com.vmware.vim.binding.vim.event.DatacenterEventArgument getDatacenter() {
      return datacenter;
   }

   public void setDatacenter(com.vmware.vim.binding.vim.event.DatacenterEventArgument datacenter) {
      this.datacenter = datacenter;
   }

   public com.vmware.vim.binding.vim.event.ComputeResourceEventArgument computeResource;

   public com.vmware.vim.binding.vim.event.ComputeResourceEventArgument getComputeResource() {
      return computeResource;
   }

   public void setComputeResource(com.vmware.vim.binding.vim.event.ComputeResourceEventArgument computeResource) {
      this.computeResource = computeResource;
   }
   public enum EventSeverity {
      error, warning, info, user;
   }
}
