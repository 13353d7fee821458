package com.vmware.vise.mvc.model;

/**
 * One object found by a search, sent as a Json object.
 */
public class ResourceObject {

   /**
    * The uid of the object.
    */
   public String id;

   /**
    * The display name of the object.
    */
   public String name;

   /**
    * The (runtime) type of the object.
    */
   public String type;
}
