package com.vmware.vise.data.query;

import java.util.Map;

import com.vmware.vise.core.model.data;

/**
 * The answer to a RequestSpec: one ResultSet per query, in query order.
 */
@data(base="Object")
public class Response {
   /** The results, one per query. */
   public ResultSet[] resultSet;
   /** Execution times by description, when profiling was enabled. */
   public Map<String, Long> executionTimeByDescription;
}
