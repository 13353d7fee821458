package com.vmware.vise.search;

import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.util.EventArgs;
import com.vmware.vise.search.util.EventNotifier;
import com.vmware.vise.search.util.QueryGenerator;

/**
 * Besides searching, implementations notify listeners through EventNotifier with EventArgs
 * payloads.
 */
public interface SearchService extends EventNotifier<EventArgs> {
   
   MetadataDirectory getMetadataDirectory();
   
   /** Returns the result for a query where the result is represented by set of object with its properties and facets
    * 
    * @param queryService
    * @param querySpec
    * @param responseSpec 
    * @return list of elements, where one element corresponds to an object plus the list of properties for it and 
    * a list of all facets (this might be empty for the case where the query consists of more that one element)
    * @throws QueryServiceException
    * @throws InterruptedException
    */
   ResultSet search(
         QueryService queryService,
         QuerySpec querySpec,
         ResponseSpec responseSpec)
               throws QueryServiceException, InterruptedException;

   ConstraintFactory getConstraintFactory();
   
   QueryGenerator getQueryGenerator();
}
