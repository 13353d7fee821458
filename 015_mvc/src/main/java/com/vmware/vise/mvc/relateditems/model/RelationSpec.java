package com.vmware.vise.mvc.relateditems.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.data.Constraint;

/**
 * Defines a relation 
 */
public class RelationSpec {
   public String id;
   // Specifies the icon to be shown in the relational tab. If present
   // this is used over the icon in the target object spec
   public String icon;

   // Specifies the label to be shown in the relational tab. If present this is
   // used over the label in the target object spec
   public String label;

   /**
    * Initialised to true, so a spec that never sets the flag counts as a favorite.
    */
   @optional
   public boolean isFavorite = true;

   // Specifies the list view to be used for this relation. If not specified,
   // object's default will be used.
   // Skipped for See-also, which uses object's default list.
   public String listViewId;

   /**
    * The relation can either be:
    * 1) An EMF Relation: a predefined relation. NOTE: the specified relation
    * has to hold between the type to which this spec pertains to and the type
    * specified for this relation
    * 2) A custom relation. This is indicated by specifying a constraint, the
    * valid values are:
    *   1) RelationConstants.RELATION_EVENTS
    *   2) RelationConstants.RELATION_TASKS
    */
   @optional
   public String relation;

   // The following will be used when isFavorite=true is set and
   // relation = urn:com.vmware.vise.data:seealso
   // EG: if the root object is DS, then following values would be used.
   // <property name="VirtualMachine" value="runtime.host"/>
   // <property name="HostSystem" value="datastore"/>
   // <property name="ComputeResource" value="datastore"/>
   @optional
   public String conditionalProperty;

   /**
    * Optional like relation and constraint; all three are null when left unset.
    */
   @optional
   public String targetType;

   @optional
   public Constraint constraint;
}
