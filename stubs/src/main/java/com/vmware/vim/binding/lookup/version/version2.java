// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.lookup.version;

public class version2 {
   private static final long serialVersionUID = 1L;
}
