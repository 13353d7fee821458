package com.vmware.vise.search.util;

import com.vmware.vise.search.QuerySpec;
import com.vmware.vise.search.ResponseSpec;

/**
 * Generates the query text of a search.
 */
public interface QueryGenerator {
   String generate(QuerySpec querySpec, ResponseSpec responseSpec);
}
