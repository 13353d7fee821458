// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.vmodl;

public class BinaryImpl implements com.vmware.vim.binding.vmodl.Binary, java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private byte[] data;
   public BinaryImpl(byte[] data) {
      this.data = data;
   }
   @Override
   public byte[] getData() {
      return data;
   }
   public byte[] asArray() {
      return data;
   }
}
