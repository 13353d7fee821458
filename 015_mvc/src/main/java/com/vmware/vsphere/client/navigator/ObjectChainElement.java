package com.vmware.vsphere.client.navigator;

/**
 * One object of a found path and the next object of the path.
 */
public class ObjectChainElement {
   /** The object (a reference). */
   public Object object;
   /** The next object, null at the end of the path. */
   public ObjectChainElement nextObject;
}
