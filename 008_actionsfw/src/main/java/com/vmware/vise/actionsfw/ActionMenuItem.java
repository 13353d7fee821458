package com.vmware.vise.actionsfw;

import java.util.List;

/**
 * Represents an action menu item and contains information about it.
 */
public interface ActionMenuItem {
   ActionMenuItemType getType();

   String getId();

   String getLabel();

   String getIcon();

   String getFeature();

   List<ActionMenuItem> getChildren();
}
