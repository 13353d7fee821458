// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm;

public interface ServiceEndPointData {
   String getKey();

   void setKey(String key);

   String getValue();

   void setValue(String value);
}
