package com.vmware.vise.core.model;

/**
 * An entity and the spec of the operation to run on it.
 */
@data(base="Object")
public class EntitySpecPair {
   /** The entity. */
   public Object entity;
   /** The operation spec. */
   public Object spec;
}
