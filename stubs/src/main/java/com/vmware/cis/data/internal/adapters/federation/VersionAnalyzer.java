/*
 * Stand-in for the data-service core library (com.vmware.cis.data, outside code that is not
 * published): tells VC versions apart by the release that brought the data-service core
 * ("RISE", 6.5).
 */
package com.vmware.cis.data.internal.adapters.federation;

public final class VersionAnalyzer {
   private static final int[] RISE_VERSION = { 6, 5 };

   private VersionAnalyzer() {
   }

   /**
    * @return true if the version (e.g. "6.0.0") is older than 6.5; false for a null or
    *    unreadable version
    */
   public static boolean isVersionBeforeRise(String version) {
      if (version == null) {
         return false;
      }
      String[] parts = version.trim().split("\\.");
      try {
         for (int i = 0; i < RISE_VERSION.length; i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            if (part != RISE_VERSION[i]) {
               return part < RISE_VERSION[i];
            }
         }
      } catch (NumberFormatException e) {
         return false;
      }
      return false;
   }
}
