package com.vmware.vise.search;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Helper class that holds additional information on the query result,
 * i.e. which services were queried to generate the result 
 */
public class QueryExecutionDetails {
   private final Set<String> _queriedServices;
   
   public QueryExecutionDetails(Collection<String> queriedServices) {
      if(queriedServices == null) {
         throw new IllegalArgumentException("The queriedServices shouldn't be null");
      }
      
      // Copied into a new set, so later changes to the argument are not seen. Duplicate service
      // ids collapse into one entry.
      _queriedServices = Collections.unmodifiableSet(new HashSet<String>(queriedServices));
   }

   /** Return the list of serviceIds of the services that were queried to generate the result 
    * @return unmodifiable set
    */
   public Set<String> getQueriedServices() {
      return _queriedServices;
   }
}
