package com.vmware.vise.actionsfw;

/**
 * The kinds of items of an action menu. The names match the <code>type</code> values of
 * {@link ActionMenuItemSpec} objects.
 */
public enum ActionMenuItemType {
   ACTION,
   MENU,
   SEPARATOR
}
