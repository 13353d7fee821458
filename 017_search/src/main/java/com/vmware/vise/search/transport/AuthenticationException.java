/*
 * Signals a failed authentication against the query service. The two-argument constructor builds
 * its message from a localized template formatted with the service URL.
 */
package com.vmware.vise.search.transport;

import com.vmware.vise.search.util.LocalizationUtil;

/**
 * Exception that signals authentication errors.
 */
public class AuthenticationException extends QueryServiceException
{  private static final long serialVersionUID = 1L;
   private static final String AUTHENTICATION_ERROR =
      LocalizationUtil.getLocalizedString(
         "error.queryService.unauthenticatedError");
   
   public AuthenticationException()
   {
      super();
   }
   
   public AuthenticationException(Throwable cause)
   {
      super(cause);
   }
   
   /**
    * Passes a null query, so getQuery returns null here while getServiceUrl returns serviceUrl.
    */
   public AuthenticationException(String serviceUrl, Throwable cause)
   {
      super(null, serviceUrl, 
         String.format(AUTHENTICATION_ERROR, serviceUrl), cause);
   }
}
