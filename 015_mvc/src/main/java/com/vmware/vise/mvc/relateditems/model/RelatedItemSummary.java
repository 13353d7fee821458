package com.vmware.vise.mvc.relateditems.model;

import com.vmware.vise.mvc.model.ComponentSpec;

/**
 * Describes a Related Item
 */
public class RelatedItemSummary {
   // The icon that represents this related item
   public String icon;
   // The type of the root object
   public String type;
   // The relationId that is the unique ID of this Related Item
   public String relationId;
   // The label of this related item
   public String label;

   /**
    * This is boxed, so it can be null, which callers must tell apart from a count of zero.
    */
   public Integer count;

   public ComponentSpec listSpec;
}
