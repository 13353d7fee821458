package com.vmware.vise.mvc.tree;

/**
 * This class use for building a Json object.
 * The description of the object members
 * text: string that will be displayed in tree between object icon and expander
 * spriteCssClass: css class of icon that will be displayed in tree
 * hasChildren: is node has children?
 * objRef: unique id of the object the node represents
 * nodeTypeId: the name of the QuerySpec that this data is obtained from
 */
public class TreeNodeItem {
   public String text;
   public String spriteCssClass;
   public boolean hasChildren;
   /**
    * This holds the uid string, not the reference object, and is null when the uid lookup failed.
    */
   public String objRef;
   public String nodeTypeId;
}
