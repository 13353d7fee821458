// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm;

public interface ServiceEndPointType {
   String getEndPointProtocol();

   void setEndPointProtocol(String endPointProtocol);

   String getTypeId();

   void setTypeId(String typeId);
   public enum EndPointProtocol {
      vmomi, wsTrust, rest, http, unknown;
   }
}
