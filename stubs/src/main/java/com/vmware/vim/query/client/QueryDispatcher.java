/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): sends query text to the service.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.query.client.exception.ClientException;

import java.io.InputStream;
import java.util.Map;

public interface QueryDispatcher {

   /** Options of a query that the caller may set, by name. */
   enum QueryOption {
      TARGET_SPECIFIC_PRODUCT,
      TARGET_SPECIFIC_UUID,
      FEDERATED
   }

   /** The answer of the service. */
   interface Response {
      /**
       * @return the XML answer; the caller closes it
       */
      InputStream getResponseStream();
   }

   /**
    * Runs the query with the options (names of {@link QueryOption} or of the implementation's
    * internal options, and their values).
    */
   Response query(String query, Map<String, Object> options) throws ClientException;
}
