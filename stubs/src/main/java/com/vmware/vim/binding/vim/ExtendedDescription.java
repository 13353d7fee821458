// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class ExtendedDescription extends com.vmware.vim.binding.vim.Description {
   private static final long serialVersionUID = 1L;

   public String messageCatalogKeyPrefix;

   public String getMessageCatalogKeyPrefix() {
      return messageCatalogKeyPrefix;
   }

   public void setMessageCatalogKeyPrefix(String messageCatalogKeyPrefix) {
      this.messageCatalogKeyPrefix = messageCatalogKeyPrefix;
   }

   public com.vmware.vim.binding.vmodl.KeyAnyValue[] messageArg;

   public com.vmware.vim.binding.vmodl.KeyAnyValue[] getMessageArg() {
      return messageArg;
   }

   public void setMessageArg(com.vmware.vim.binding.vmodl.KeyAnyValue[] messageArg) {
      this.messageArg = messageArg;
   }
}
