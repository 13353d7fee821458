package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.ResponseSpec;

/**
 * Generates the return clause of a query from the response specification.
 */
public interface ReturnClauseGenerator {
   String generate(ResponseSpec responseSpec);
}
