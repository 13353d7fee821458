package com.vmware.vise.core.model;

/**
 * Contains information about changes (additions/deletions) that occurred in a
 * content collection.
 */
public class ObjectChangeInfo {
   /** The operation type of the object: add/delete/change */
   public OperationType operationType;

   /**
    * The object to be added or deleted. In case of ADDITION operationType, the
    * property is of type DataObject. In case of DELETION operationType, it is
    * of type String instead.
    */
   public Object object;

   /**
    * The object Id to be added or deleted. In case of ADDITION/DELETION
    * operationType, it is the TypeScript type@Id format.
    */
   public String objectId;
}
