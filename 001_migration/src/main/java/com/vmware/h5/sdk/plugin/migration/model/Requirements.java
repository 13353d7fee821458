/*
 * A mutable holder for one PluginRequirements value, exposed through a getter and a setter; the
 * field stays null until the setter is called.
 */
package com.vmware.h5.sdk.plugin.migration.model;

import com.vmware.vise.plugin.manifest.model.requirement.PluginRequirements;

/**
 * Holds the plugin requirements definition.
 */
public class Requirements {

    private PluginRequirements pluginRequirements;

    public PluginRequirements getPluginRequirements() {
        return pluginRequirements;
    }

    public void setPluginRequirements(PluginRequirements pluginRequirements) {
        this.pluginRequirements = pluginRequirements;
    }
}
