// Stands in for the management server's client binding (outside code): conversion between references and global ids.
package com.vmware.vim.vmomi.cis;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Converts a managed object reference to a global id ("value:serverGuid") and back.
 */
public class CisIdConverter {
   public static String toGlobalCisId(ManagedObjectReference mor, String serverGuid) {
      return mor.getValue() + ":" + serverGuid;
   }

   public static ManagedObjectReference fromGlobalCisId(String id, String type) {
      int i = id.lastIndexOf(':');
      if (i < 0) {
         throw new IllegalArgumentException("Not a global id: " + id);
      }
      return new ManagedObjectReference(type, id.substring(0, i), id.substring(i + 1));
   }
}
