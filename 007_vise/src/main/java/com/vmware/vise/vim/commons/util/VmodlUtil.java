package com.vmware.vise.vim.commons.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

/**
 * Helpers on VMODL references and type names.
 */
public class VmodlUtil {

   /**
    * The VMODL 2.0 URN of a reference: urn:vmomi:&lt;type&gt;:&lt;value&gt;:&lt;serverGuid&gt;,
    * with an empty last part when the server guid is null.
    */
   public static String morefToString(String type, String value, String serverGuid) {
      return "urn:vmomi:" + type + ":" + value + ":" + (serverGuid == null ? "" : serverGuid);
   }

   /**
    * @return the class of the reference's type, null when the type is not known
    */
   public static Class<?> getType(ManagedObjectReference moref) {
      return moref == null ? null : getType(moref.getType());
   }

   /**
    * @return the class of the named type, null when the name is not known
    */
   public static Class<?> getType(String typeName) {
      return getClassFromTypeName(typeName);
   }

   /**
    * @return the class of the named type, null when the name is not known
    */
   public static Class<?> getClassFromTypeName(String typeName) {
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(typeName);
      return type == null ? null : type.getTypeClass();
   }
}
