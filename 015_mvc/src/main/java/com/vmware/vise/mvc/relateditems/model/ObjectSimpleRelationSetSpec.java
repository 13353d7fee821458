package com.vmware.vise.mvc.relateditems.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Specifies the simple relations to obtain for a specific object type: their items are listed
 * by relation, without related items tabs or list views. The mapping is done using the type.
 */
@XmlRootElement(name="object")
public class ObjectSimpleRelationSetSpec {

   /**
    * The type for this set.
    */
   public String type;

   /**
    * The relations of objects of the type.
    */
   public RelationSpec[] relationSpecs;
}
