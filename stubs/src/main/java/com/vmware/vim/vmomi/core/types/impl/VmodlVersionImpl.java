// Stands in for the management server's client binding (outside code): a version of the binding.
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

/**
 * A version named by its version class; its namespace is the binding package above the class's
 * "version" package (e.g. "lookup"); the vim binding's is "vim25", as the server names it.
 */
public class VmodlVersionImpl implements VmodlVersion {
   private final Class<?> _versionClass;

   public VmodlVersionImpl(Class<?> versionClass) {
      _versionClass = versionClass;
   }

   public VmodlVersionImpl(Class<?> versionClass, VmodlVersionMap versionMap) {
      this(versionClass);
   }

   @Override
   public Class<?> getVersionClass() {
      return _versionClass;
   }

   @Override
   public String getNamespace() {
      String pkg = _versionClass.getPackage().getName();
      int i = pkg.indexOf(".version");
      String ns = i < 0 ? pkg : pkg.substring(0, i);
      ns = ns.substring(ns.lastIndexOf('.') + 1);
      return ns.equals("vim") ? "vim25" : ns;
   }

   @Override
   public boolean isCompatible(VmodlVersion other) {
      return other != null && getNamespace().equals(other.getNamespace());
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof VmodlVersion && ((VmodlVersion) o).getVersionClass() == _versionClass;
   }

   @Override
   public int hashCode() {
      return _versionClass.hashCode();
   }

   @Override
   public String toString() {
      return _versionClass.getName();
   }
}
