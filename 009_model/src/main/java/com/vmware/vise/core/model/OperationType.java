package com.vmware.vise.core.model;

/**
 * The state of a DataObject (atts/rels) change.
 */
public enum OperationType {

   /**
    * An object or a relationship was added.
    */
   ADD,

   /**
    * An object or a relationship was deleted.
    */
   DELETE,

   /**
    * An object or a relationship changed.
    */
   CHANGE,

   /**
    * A relationship --> object change : a relationship object was added or
    * deleted
    */
   RELATIONSHIP_CHANGE
}
