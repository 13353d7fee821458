package com.vmware.vsphere.client.navigator;

/**
 * The object a path starts at and the chain of query specs the path follows.
 */
public class PathQuerySpec {
   /** The start object (a reference). */
   public Object object;
   /** The first element of the chain. */
   public QuerySpecChainElement querySpecChain;
}
