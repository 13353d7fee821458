package com.vmware.vise.search.transport;

import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vise.search.QueryExecutionDetails;

import java.io.InputStream;
import java.util.Collection;

/**
 * The answer of a query service: one XML stream per service that answered.
 */
public interface QueryServiceResult {
   Collection<InputStream> getResponseStreams();

   /**
    * @return the unmarshaller of the VMODL values in the streams
    */
   Unmarshaller getUnmarshaller();

   QueryExecutionDetails getQueryExecutionDetails();

   /**
    * Closes the streams.
    */
   void dispose();
}
