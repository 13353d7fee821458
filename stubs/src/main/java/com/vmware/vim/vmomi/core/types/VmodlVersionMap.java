// Stands in for the management server's client binding (outside code): the known versions of the binding.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.VmodlVersionImpl;

/**
 * Gives the version of a version class.
 */
public interface VmodlVersionMap {
   VmodlVersion getVersion(Class<?> versionClass);

   class Factory {
      private static final VmodlVersionMap MAP = new VmodlVersionMap() {
         @Override
         public VmodlVersion getVersion(Class<?> versionClass) {
            return versionClass == null ? null : new VmodlVersionImpl(versionClass, this);
         }
      };

      public static VmodlVersionMap getVmodlVersionMap() {
         return MAP;
      }
   }
}
