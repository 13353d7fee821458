// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.dataservice;

public class QName extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String namespace;

   public String getNamespace() {
      return namespace;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   public String localPart;

   public String getLocalPart() {
      return localPart;
   }

   public void setLocalPart(String localPart) {
      this.localPart = localPart;
   }

   public QName() {
   }

   public QName(String namespace, String localPart) {
      this.namespace = namespace;
      this.localPart = localPart;
   }
}
