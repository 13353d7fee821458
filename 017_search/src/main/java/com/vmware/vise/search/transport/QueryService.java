package com.vmware.vise.search.transport;

import com.vmware.vise.search.impl.QueryContext;

/**
 * A query service (inventory service) of one VC or of a group of linked VCs.
 */
public interface QueryService {
   /**
    * Runs the query text.
    */
   QueryServiceResult query(String xquery, QueryOptions options, QueryContext context)
         throws QueryServiceException, InterruptedException;

   /**
    * Closes the connections of the service; later queries fail.
    */
   void dispose();

   /**
    * @return the version of the service, e.g. "6.0"
    */
   String getServiceVersion();

   /**
    * @return true if the service answers for more than one VC
    */
   boolean isMultiVc();
}
