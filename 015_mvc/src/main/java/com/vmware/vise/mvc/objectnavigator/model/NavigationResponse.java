package com.vmware.vise.mvc.objectnavigator.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.mvc.model.ObjectSpec;

import java.util.Map;

/**
 * Represents the new open view after a navigation request has been interpreted.
 */
public class NavigationResponse {
   /**
    * required, unique id.
    * Usually the uid of the navigator node focused by the navigation request.
    */
   public String uid;

   /**
    * optional
    * The updated nav node title.
    */
   public String title;

   /**
    * optional
    * The updated nav node icon.
    */
   public String icon;

   /**
    * required
    * The new view ObjectSpec.
    */
   public ObjectSpec viewSpec;

   /**
    * optional
    */
   @optional
   public Map<String, String> viewState;
}
