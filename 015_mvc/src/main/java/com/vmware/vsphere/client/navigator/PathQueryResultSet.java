package com.vmware.vsphere.client.navigator;

/**
 * The paths found for one path query spec, or the error that stopped the search.
 */
public class PathQueryResultSet {
   /** The paths found; empty when none. */
   public ObjectChainElement[] paths = new ObjectChainElement[0];
   /** The error of the search, null when it succeeded. */
   public Exception error;
}
