package com.vmware.vise.search.impl;

/**
 * Splits namespace-qualified type names of the form <code>namespace:Name</code>.
 */
public final class NamespaceUtils {
   private static final char SEPARATOR = ':';

   /**
    * The namespace of names that have none; set by the search service factory.
    */
   public static String DEFAULT_NAMESPACE = "vim25";

   private NamespaceUtils() {
   }

   /**
    * @return the namespace part of the name, or {@link #DEFAULT_NAMESPACE} when the name is
    *    not qualified
    */
   public static String getNamespace(String name) {
      if (name == null) {
         return DEFAULT_NAMESPACE;
      }
      int index = name.indexOf(SEPARATOR);
      return index < 0 ? DEFAULT_NAMESPACE : name.substring(0, index);
   }

   /**
    * @return the name without its namespace part
    */
   public static String getSimpleName(String name) {
      if (name == null) {
         return null;
      }
      int index = name.indexOf(SEPARATOR);
      return index < 0 ? name : name.substring(index + 1);
   }
}
