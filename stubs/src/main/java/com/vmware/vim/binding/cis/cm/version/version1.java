// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.cis.cm.version;

public class version1 {
   private static final long serialVersionUID = 1L;
}
