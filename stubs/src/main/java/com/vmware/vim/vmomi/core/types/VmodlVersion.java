// Stands in for the management server's client binding (outside code): a version of the binding.
package com.vmware.vim.vmomi.core.types;

/**
 * A version of the binding, named by its version class.
 */
public interface VmodlVersion {
   Class<?> getVersionClass();

   String getNamespace();

   /** Whether values of this version can be read by a client of the other (same namespace). */
   boolean isCompatible(VmodlVersion other);
}
