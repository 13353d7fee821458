/*
 * Menu item built from an ActionMenuItemSpec. Id and type are read from the spec on each call,
 * while label, icon and feature are copied into package-private fields at construction, so later
 * edits to the spec do not show and same-package code can override them. Children start null and
 * are set only from within the package.
 */
package com.vmware.vise.actionsfw.impl;

import com.vmware.vise.actionsfw.ActionMenuItem;
import com.vmware.vise.actionsfw.ActionMenuItemSpec;
import com.vmware.vise.actionsfw.ActionMenuItemType;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActionMenuItemImpl implements ActionMenuItem {

   private static final Log _logger = LogFactory.getLog(ActionMenuItemImpl.class);

   private ActionMenuItemSpec _spec;
   String extendedPoint;
   String label;
   String icon;
   String feature;
   List<ActionMenuItem> children;

   /**
    * A null spec throws NullPointerException.
    */
   public ActionMenuItemImpl(ActionMenuItemSpec spec) {
      if (spec == null) {
         throw new NullPointerException("ActionMenuItem spec must not be null.");
      }

      _spec = spec;

      this.label = _spec.label;
      this.icon = _spec.icon;
      this.feature = _spec.feature;
   }

   public ActionMenuItemImpl(ActionMenuItemSpec spec, String extendedPoint) {
      this(spec);
      this.extendedPoint = extendedPoint;
   }

   @Override
   public ActionMenuItemType getType() {
      // HOSTEDPOINT items are reported as MENU. Any other value must exactly match an
      // ActionMenuItemType constant name, case included; an unknown name is logged and falls back
      // to ACTION.
      if (_spec.type.equals(ActionMenuItemSpec.HOSTED_POINT_TYPE)) {
         return ActionMenuItemType.MENU;
      }

      try {
         return Enum.valueOf(ActionMenuItemType.class, _spec.type);
      } catch (IllegalArgumentException e) {
         _logger.error("Unknown action menu item type for item " + this.getId() + ". "
               + "Setting type to ACTION.", e);
      }

      return ActionMenuItemType.ACTION;
   }

   @Override
   public String getId() {
      return _spec.getUid();
   }

   @Override
   public String getLabel() {
      return label;
   }

   @Override
   public String getIcon() {
      return icon;
   }

   @Override
   public String getFeature() {
      return feature;
   }

   @Override
   public List<ActionMenuItem> getChildren() {
      // Null until same-package code assigns the children list.
      return children;
   }

}
