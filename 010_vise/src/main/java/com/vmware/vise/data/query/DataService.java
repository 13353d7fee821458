package com.vmware.vise.data.query;

import com.vmware.vise.core.model.service;

/**
 * Answers batches of queries from the registered data adapters and property providers.
 * Failures are returned in the ResultSets, never thrown.
 */
@service
public interface DataService {
   /**
    * Runs the queries of the request.
    */
   Response getData(RequestSpec request);
}
