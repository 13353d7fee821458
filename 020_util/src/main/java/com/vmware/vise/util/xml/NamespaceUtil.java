package com.vmware.vise.util.xml;

/**
 * Helpers for namespace-qualified names.
 */
public final class NamespaceUtil {

   private NamespaceUtil() {
   }

   /**
    * @return the type name without its namespace prefix, e.g.
    *    <code>vim25:VirtualMachine</code> gives <code>VirtualMachine</code>;
    *    null for null
    */
   public static String getUnqualifiedTypeName(String typeName) {
      if (typeName == null) {
         return null;
      }
      return typeName.substring(typeName.lastIndexOf(':') + 1);
   }
}
