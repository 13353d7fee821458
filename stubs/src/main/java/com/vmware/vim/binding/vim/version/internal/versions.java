// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.version.internal;

public class versions {
   private static final long serialVersionUID = 1L;

   public static final Class<?> VIM_VERSION_STABLE = version10.class;
   public static final Class<?> VIM_VERSION_NEWEST = version10.class;
   public static final Class<?> VIM_VERSION_LTS = version9.class;
}
