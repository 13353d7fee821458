/*
 * Signals a rejected query request. The three-argument constructor formats a localized template
 * with the query and then the service URL, in that order, and keeps both for the getters.
 */
package com.vmware.vise.search.transport;

import com.vmware.vise.search.util.LocalizationUtil;

/**
 * Exception that signals a bad request error.
 */
public class BadRequestException extends QueryServiceException
{  private static final long serialVersionUID = 1L;
   private static final String BAD_REQUEST_ERROR = 
      LocalizationUtil.getLocalizedString(
         "error.queryService.badRequestError");
   
   public BadRequestException() {
      super();
   }
   
   public BadRequestException(String query, String serviceUrl, Throwable cause)
   {
      super(query, serviceUrl, 
         String.format(BAD_REQUEST_ERROR, query, serviceUrl), cause);
   }
}
