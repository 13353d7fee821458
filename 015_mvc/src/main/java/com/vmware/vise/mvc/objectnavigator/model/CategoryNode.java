package com.vmware.vise.mvc.objectnavigator.model;

import com.vmware.vise.mvc.model.ObjectSpec;

import java.util.List;

/**
 * Model object to represent CategoryNode
 */
public class CategoryNode {

   /**
    * required. unique id
    */
   public String uid;

   /**
    * optional.
    */
   public String title;

   /**
    * optional. the number of the child nodes this category contains.
    */
   public Integer count;

   /**
    * optional
    * key of locally registered icons or icon URL.
    */
   public String icon;

   /**
    * optional
    * the view opened upon node activation.
    */
   public ObjectSpec viewOpenedUponFocus;

   /**
    * unique id which represents associated navigation target.
    */
   public String navigationTargetUid;

   /**
    * optional
    */
   public String nodeObjectType;

   // List of category node's children nodes.
   public List<CategoryNode> children;

   /**
    * Only uid is set. Title, count, icon, view and children stay null until assigned.
    */
   public CategoryNode(String uid) {
      this.uid = uid;
   }
}
