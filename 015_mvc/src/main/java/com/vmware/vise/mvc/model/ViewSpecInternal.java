package com.vmware.vise.mvc.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.util.IUID;

import java.io.Serializable;

public class ViewSpecInternal implements IUID, Serializable {
   /**
    * Kept at 1. A serialized instance only loads into a class with the same value.
    */
   private static final long serialVersionUID = 1L;

   /**
    * Placeholder when no name is configured. Subclasses such as GlobalViewSpec inherit it.
    */
   public String name = "(missing name)";

   @optional
   /**
    * Resource path to an SVG icon to use for the view, if any.
    */
   public String icon;

   public ObjectSpec contentSpec;

   @optional
   public String categoryUid;

   private String _uid;

   @Override
   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }
}
