package com.vmware.vsphere.client.navigator;

/**
 * Finds the chains of objects that lead from an object through a chain of query specs.
 */
public interface NavigatorService {
   /**
    * Returns one result set per path query spec, in the same order.
    */
   PathQueryResultSet[] queryObjectPath(PathQuerySpec[] pathQuerySpecs);
}
