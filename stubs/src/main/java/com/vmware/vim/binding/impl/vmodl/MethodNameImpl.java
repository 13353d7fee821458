// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.vmodl;

public class MethodNameImpl implements com.vmware.vim.binding.vmodl.MethodName, java.io.Serializable {
   private static final long serialVersionUID = 1L;

   private final String name;
   public MethodNameImpl(String name) {
      this.name = name;
   }
   public MethodNameImpl(com.vmware.vim.vmomi.core.types.ManagedMethod method) {
      this.name = method == null ? null : method.getWsdlName();
   }
   @Override
   public String getName() {
      return name;
   }
   public String getWsdlName() {
      return name;
   }
   @Override
   public String toString() {
      return name;
   }
}
