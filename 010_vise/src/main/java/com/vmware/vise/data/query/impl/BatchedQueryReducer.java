package com.vmware.vise.data.query.impl;

import java.util.Map;

import com.vmware.vise.data.query.QuerySpec;

/**
 * Merges the queries of a batch before they run and maps the results back after. An
 * instance serves one batch; implementations need a public no-argument constructor.
 */
public interface BatchedQueryReducer {
   /**
    * The reduced batch.
    */
   QuerySpec[] reduceBatch(QuerySpec[] querySpecs);

   /**
    * The results keyed by the queries given to reduceBatch.
    */
   Map<QuerySpec, ResultSetInfo> getResultsByOriginalQuery(
         Map<QuerySpec, ResultSetInfo> resultsByQuery);
}
