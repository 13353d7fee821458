package com.vmware.vise.plugin.manifest.model.object.menu;

/**
 * What a menu action does when it is chosen.
 */
public interface ActionTrigger {
}
