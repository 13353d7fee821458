package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;

/**
 * A batch of queries.
 */
@data(base="Object")
public class RequestSpec {
   /** The queries. */
   public QuerySpec[] querySpec;
   /** Whether the execution times are returned with the response. */
   public Boolean enableProfiling;
}
