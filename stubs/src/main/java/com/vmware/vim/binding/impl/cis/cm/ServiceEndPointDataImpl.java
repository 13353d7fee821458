// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.cis.cm;

public class ServiceEndPointDataImpl extends com.vmware.vim.binding.impl.vmodl.DataObjectImpl implements com.vmware.vim.binding.cis.cm.ServiceEndPointData {
   private static final long serialVersionUID = 1L;

   public String key;

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public String value;

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
