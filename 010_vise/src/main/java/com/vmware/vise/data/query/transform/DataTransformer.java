package com.vmware.vise.data.query.transform;

import java.util.List;
import java.util.Map;

import com.vmware.vise.data.query.QuerySpec;

/**
 * Rewrites queries before they are handed to the adapters.
 */
public interface DataTransformer {
   /** Transforms one query. */
   Transformer.Result<QuerySpec> transformQuery(QuerySpec querySpec);

   /** Transforms the queries, keyed by the original query. */
   Map<QuerySpec, Transformer.Result<QuerySpec>> transformQueries(List<QuerySpec> querySpecs);
}
