package com.vmware.vise.mvc.navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the navigation data of an extension: its extension object, the nodes of the
 * extensions it hosts and which of them to activate. Sent as a Json object.
 */
public class NavigationNode {

   /**
    * Why no navigation data could be given.
    */
   public enum ErrorType {
      /** The context object does not exist. */
      OBJECT_NOT_FOUND
   }

   /**
    * The extension object of the node.
    */
   public Object extensionObject;

   /**
    * The nodes of the hosted extensions, in extension order.
    */
   public List<NavigationNode> children = new ArrayList<NavigationNode>();

   /**
    * The index of the child to activate, -1 when none.
    */
   public int childIndexToActivate = -1;

   /**
    * Set instead of the other fields when the navigation data could not be given.
    */
   public ErrorType error;
}
