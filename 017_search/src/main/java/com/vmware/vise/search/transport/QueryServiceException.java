/*
 * Checked exception for query execution failures that can carry the query text and service URL
 * alongside the message. Subclasses reach the four-argument constructor to supply their own
 * localized messages.
 */
package com.vmware.vise.search.transport;

import com.vmware.vise.search.util.LocalizationUtil;
import com.vmware.vise.search.util.Strings;

/**
 * Exception that signals query execution errors and holds details about the 
 * query request.
 */
public class QueryServiceException extends Exception
{  private static final String EXECUTION_ERROR =
      LocalizationUtil.getLocalizedString(
         "error.queryService.executionError");
   private static final long serialVersionUID = 1L;
   /**
    * Both fields stay null for every constructor except the four-argument one.
    */
   private final String _query;
   private final String _serviceUrl; 
   
   public QueryServiceException()
   {
      super();
      _query = null;
      _serviceUrl = null;
   }
   
   public QueryServiceException(String message)
   {
      super(message);
      _query = null;
      _serviceUrl = null;
   }
   
   public QueryServiceException(String message, Throwable cause)
   {
      super(message, cause);
      _query = null;
      _serviceUrl = null;
   }
   
   public QueryServiceException(Throwable cause)
   {
      super(cause);
      _query = null;
      _serviceUrl = null;
   }
   
   /**
    * A null or empty message falls back to the execution-error template formatted with the query
    * and then serviceUrl, so callers can pass null to get the generic text.
    */
   public QueryServiceException(String query, String serviceUrl, String message,
      Throwable cause)
   {
      super(Strings.isNullOrEmpty(message) ?
         String.format(EXECUTION_ERROR, query, serviceUrl) : message, cause);
      _query = query;
      _serviceUrl = serviceUrl;
   }
   
   public String getQuery()
   {
      return _query;
   }
   
   public String getServiceUrl()
   {
      return _serviceUrl;
   }
}
