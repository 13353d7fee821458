package com.vmware.vise.vim.data.adapters.iconslabels.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.data.query.PropertyConstraint;

/**
 * Specification of an icon label (label content) of an object.
 *
 */
public class IconLabelSpec {

   /**
    * The id that identifies an icon resource.
    */
   @optional
   public volatile String iconId = "";

   /**
    * The id that identifies the label of an object.
    */
   @optional
   public volatile String labelId = "";

   /**
    * The properties, which will represent a given icon and label, determining
    * the icon and label content, if any.
    */
   @optional
   public volatile String[] conditionalProperties;

   /**
    * Contraint(s) associated with the icon and label specification.
    */
   @optional
   public volatile PropertyConstraint[] conditions;
}
