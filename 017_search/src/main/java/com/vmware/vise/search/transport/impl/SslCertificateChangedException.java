package com.vmware.vise.search.transport.impl;

import com.vmware.vise.search.transport.QueryServiceException;

/**
 * Thrown when the certificate of a query service no longer matches the pooled client's; the
 * client is replaced and the query sent again.
 */
class SslCertificateChangedException extends QueryServiceException {
   private static final long serialVersionUID = 1L;

   SslCertificateChangedException() {
      super();
   }
}
