package com.vmware.vise.mvc.relateditems.model;

import com.vmware.vise.core.model.optional;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Specifies the relations to obtain for a specific object type. Relations are
 * used to build the related items tabs. The mapping is done using the type.
 */
@XmlRootElement(name="object")
public class ObjectRelationSetSpec {

   /**
    * The type for this RelationSetSpec. (Mapping to object used is done based
    * on the type defined here).
    */
   public String type;

   /**
    * Marked optional, unlike the other fields here; when it is never set it is null.
    */
   @optional
   public String conditionalProperty;

   /**
    * The list of RelationSpecs that are allowed for this object.
    */
   public RelationSpec[] relationSpecs;

   /**
    * To be used when one or more relations specified for the object, have the
    * same target data type and contribute to the same list view. 
    * When this is specified, the listViewId member of RelationSpec is ignored.
    */
   public String relationsViewId;
}
