// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.vmodl;

public interface Binary {
   byte[] getData();
}
