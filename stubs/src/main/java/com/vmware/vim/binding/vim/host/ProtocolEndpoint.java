// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.host;

public class ProtocolEndpoint extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String peKey;

   public String getPeKey() {
      return peKey;
   }

   public void setPeKey(String peKey) {
      this.peKey = peKey;
   }

   public String uuid;

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }
}
