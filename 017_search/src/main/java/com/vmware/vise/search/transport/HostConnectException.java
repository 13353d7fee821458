/*
 * Signals a failure to connect to the query service. The two-argument constructor formats a
 * localized template with the service URL and records no query.
 */
package com.vmware.vise.search.transport;

import com.vmware.vise.search.util.LocalizationUtil;

/**
 * Exception that signals connection errors.
 */
public class HostConnectException extends QueryServiceException
{  private static final long serialVersionUID = 1L;
   private static final String CONNECTION_ERROR =
      LocalizationUtil.getLocalizedString(
         "error.queryService.connectionError");
   
   public HostConnectException()
   {
      super();
   }
   
   public HostConnectException(Throwable cause)
   {
      super(cause);
   }
   
   /**
    * The query passed up is null, so getQuery returns null for connection failures.
    */
   public HostConnectException(String serviceUrl, Throwable cause)
   {
      super(null, serviceUrl, 
         String.format(CONNECTION_ERROR, serviceUrl), cause);
   }
}
