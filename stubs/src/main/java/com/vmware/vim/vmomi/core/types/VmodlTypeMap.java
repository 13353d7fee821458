// Stands in for the management server's client binding (outside code): the map of the binding's types.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.VmodlTypeMapImpl;

/**
 * Finds the description of a binding type by its class or by its wire name.
 */
public interface VmodlTypeMap {
   VmodlType getVmodlType(Class<?> typeClass);

   /** Null when no loaded binding package has a type of that name. */
   VmodlType getVmodlType(String wsdlName);

   /** The method named "Type.method"; IllegalArgumentException when there is none. */
   ManagedMethod getManagedMethod(String wsdlName);

   class Factory {
      private static final VmodlTypeMapImpl MAP = new VmodlTypeMapImpl();

      public static VmodlTypeMap getTypeMap() {
         return MAP;
      }
   }
}
