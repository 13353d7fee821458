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
   public String getWsdlName() {
      return name;
   }
   /** The class of the named type, null when no loaded binding package has it. */
   public Class<?> getTypeClass() {
      com.vmware.vim.vmomi.core.types.VmodlType type =
            com.vmware.vim.vmomi.core.types.VmodlTypeMap.Factory.getTypeMap().getVmodlType(name);
      return type == null ? null : type.getTypeClass();
   }
   @Override
   public String toString() {
      return name;
   }
}
