package com.vmware.vise.actionsfw;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.util.IUID;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains the information about a specific object that needs to be shown in a menu.
 */
@XmlRootElement(name = "object")
public class ActionMenuItemSpec implements IUID {
   /**
    * The "HOSTEDPOINT" constant is the type of extension point
    * that defines where in the menu the specific action groups will be
    * placed (extended point id). Items of this type are treated as menus.
    */
   public static final String HOSTED_POINT_TYPE = "HOSTEDPOINT";

   private String _uid;

   /**
    * The ID of the object as described in the action priority group spec
    * which will be shown in a menu.
    */
   @Override
   public String getUid() {
      return _uid;
   }
   public void setUid(String uid) {
      _uid = uid;
   }

   /**
    * The type of the object as described in the action priority group spec
    * that determines the extended point (parent in the menu) where the object
    * will be placed.
    */
   public String type;

   /**
    * The label from the resource Bundle of the object.
    * The label is translated into the current locale.
    */
   @optional
   public String label;

   /**
    * The icon of the represented object.
    * It is used to show the icon instead of the label in a menu.
    */
   @optional
   public String icon;

   /**
    * Feature name of the menu item.
    */
   @optional
   public String feature;

   /**
    * Nested action menu items.
    */
   @XmlElementWrapper(name = "children")
   @XmlElement(name = "object")
   @optional
   public List<ActionMenuItemSpec> children;
}
