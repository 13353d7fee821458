package com.vmware.vise.vim.data.adapters.search;

import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vise.vim.data.adapters.search.impl.Utils;

/**
 * The query service of a linked VC did not answer a federated query, so the result lacks that
 * VC's objects.
 */
public class PeerQueryServiceConnectionError extends RuntimeFault {
   private static final long serialVersionUID = 1L;
   private static final String MESSAGE_KEY = "error.queryService.peerConnectionError";

   private final String _vcGuid;
   private final String _vcName;
   private final String _instanceUuid;
   private final String _url;

   public PeerQueryServiceConnectionError(String vcGuid, String vcName, String instanceUuid,
         String url) {
      super(Utils.getLocalizedString(MESSAGE_KEY,
            new String[] { vcName != null ? vcName : vcGuid, url }));
      _vcGuid = vcGuid;
      _vcName = vcName;
      _instanceUuid = instanceUuid;
      _url = url;
   }

   public String getVcGuid() {
      return _vcGuid;
   }

   public String getVcName() {
      return _vcName;
   }

   /**
    * @return the instance uuid of the query service
    */
   public String getInstanceUuid() {
      return _instanceUuid;
   }

   /**
    * @return the URL of the query service
    */
   public String getUrl() {
      return _url;
   }
}
