package com.vmware.vise.mvc.model.data;

/**
 * This class models a request for a series of properties for a subset of objects from the inventory, which have been
 * previously registered with their respective object collectors. This request will be fulfilled by the runner.
 */
public class MultiPropertyRequestSpec implements Cloneable {
   /**
    * Each array may be null or empty. Nothing here checks them.
    */
   public String[] objectIds;
   public String[] properties;
   public ParamSpec[] params;
}
