package com.vmware.vise.search.transport.impl;

import com.vmware.vise.search.transport.QueryOptions;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * One query on its way to a query service.
 */
final class QueryRequest {
   String xquery;
   QueryOptions options;
   /** How many more times the query may be sent to another service. */
   int retries;
   /** A name of the request for the logs. */
   String label;
   /** The service the query goes to. */
   VcService vcService;
}
