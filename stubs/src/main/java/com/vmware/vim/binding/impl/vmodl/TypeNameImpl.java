// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.vmodl;

public class TypeNameImpl implements com.vmware.vim.binding.vmodl.TypeName, java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private final String name;
   public TypeNameImpl(String name) {
      this.name = name;
   }
   public TypeNameImpl(com.vmware.vim.vmomi.core.types.VmodlType type) {
      this.name = type == null ? null : type.getWsdlName();
   }
   @Override
   public String getName() {
      return name;
   }
   @Override
   public String toString() {
      return name;
   }
}
