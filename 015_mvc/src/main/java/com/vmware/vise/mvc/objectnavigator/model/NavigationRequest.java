package com.vmware.vise.mvc.objectnavigator.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.extensionfw.ExtensionInfo;

/**
 * Represents information about the view
 * that updated respective navigation context data.
 */
public class NavigationRequest {
   /**
    * Matched against navigator nodes' navigation target uids and, for object requests, against the
    * server extension id.
    */
   public String targetViewId;

   /**
    * optional; might contain additional information,
    * e.g. uid of an object opened in the view.
    */
   @optional
   public String contextObject;

   /**
    * optional; not set for category node requests.
    * e.g. uid of a navigator node to interpret the request.
    */
   @optional
   public String navigator;

   /**
    * Used only when navigator is "tree", to help pick the tree associated with the context object.
    */
   @optional
   public String prevNavigator;

   /**
    * Array containing all the paths that were used to reach the target extension to
    * which the requested view belongs.
    * Optional since requests for category node might not have extension paths information.
    */
   @optional
   public ExtensionInfo[][] extensionPaths;
}
