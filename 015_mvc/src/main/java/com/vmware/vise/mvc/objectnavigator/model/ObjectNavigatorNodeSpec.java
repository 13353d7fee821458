package com.vmware.vise.mvc.objectnavigator.model;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.mvc.model.ObjectSpec;
import com.vmware.vise.util.IUID;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Object definition model.
 * Defines an object navigation tree node by providing its title and icon presented in the object
 * nav tree, its location in the tree denoted by parent UID and its navigation target UID.
 * Setting a view opened upon focus makes the node focusable.
 */
@XmlRootElement(name = "object")
public class ObjectNavigatorNodeSpec implements IUID {

   /**
    * required.
    */
   public String title = "(missing title)";

   /**
    * optional
    * key of locally registered icons or icon URL.
    */
   @optional
   public String icon;

   /**
    * required.
    */
   public String parentUid;

   /**
    * optional.
    * Navigation target UID of this node, if available.
    */
   @optional
   public String navigationTargetUid;

   /**
    * optional.
    * Whether this node can be focused itself.
    */
   @optional
   public Boolean isFocusable = false;

   /**
    * optional
    */
   @optional
   public String nodeObjectType;

   /**
    * optional
    */
   @optional
   private ObjectSpec _viewOpenedUponFocus;

   /**
    * Used by the navigator manager lookups, and copied into the view's uid when this node is
    * focused.
    */
   private String _uid;

   /**
    * optional.
    * Set if this object defines its own viewOpenedUponFocus.
    * @return the view opened when this node is focused, or null
    */
   public ObjectSpec getViewOpenedUponFocus() {
      // Returns the stored instance. Callers that set its uid change this node's view.
      return _viewOpenedUponFocus;
   }

   /**
    * A non-null view always makes the node focusable. Passing null does not clear isFocusable, so
    * a node stays focusable once a view was set.
    */
   public void setViewOpenedUponFocus(ObjectSpec viewOpenedUponFocus) {
      _viewOpenedUponFocus = viewOpenedUponFocus;
      if (_viewOpenedUponFocus != null) {
         // Focusability lets this node be used as the closest focusable ancestor.
         isFocusable = true;
      }
   }

   @Override
   public String getUid() {
      return _uid;
   }

   public void setUid(String uid) {
      _uid = uid;
   }
}
