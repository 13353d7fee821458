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
   public enum EventSeverity {
      error, warning, info, user;
   }
}
