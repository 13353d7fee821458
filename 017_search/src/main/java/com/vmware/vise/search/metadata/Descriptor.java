package com.vmware.vise.search.metadata;

import com.vmware.vise.search.QueryExprInfo;

import java.util.List;
import java.util.Map;

/**
 * The part common to all search metadata descriptors.
 */
public interface Descriptor {
   /**
    * @return the free-form tags of the descriptor
    */
   Map<String, String> getTags();

   /**
    * @return the query expressions of the descriptor, one per query context
    */
   List<QueryExprInfo> getQueryExpressions();

   /**
    * @return the status of the descriptor, e.g. <code>unsupported</code>, or null
    */
   String getStatus();
}
