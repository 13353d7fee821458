package com.vmware.vsphere.client.navigator;

import com.vmware.vise.data.query.QuerySpec;

/**
 * One step of a path: the query spec of the step and the next step.
 */
public class QuerySpecChainElement {
   /** The query spec of this step. */
   public QuerySpec object;
   /** Whether this step may repeat itself (e.g. folders in folders). */
   public boolean selfChaining;
   /** The next step, null at the end of the chain. */
   public QuerySpecChainElement nextObject;
}
