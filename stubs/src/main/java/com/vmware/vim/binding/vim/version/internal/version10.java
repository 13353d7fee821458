// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim.version.internal;

public class version10 {
   private static final long serialVersionUID = 1L;
}
