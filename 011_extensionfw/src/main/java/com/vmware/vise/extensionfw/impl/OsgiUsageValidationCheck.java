package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.OsgiUsageValidationListener;
import com.vmware.vise.util.IdVersionPair;

/**
 * An individual validation check for problematic use of dynamic OSGi.
 */
public interface OsgiUsageValidationCheck {

   /**
    * Validate the given plugin for the specific problem identified by this validation.
    * This method is called by {@link OsgiUsageValidationService} for every deployed plugin package.
    * A validation check can use the provided {@link PluginMetadataLookup} and other dependencies
    * to evaluate the plugin. If the plugin has a problematic use of dynamic OSGi, 
    * then the listener can be used to report that.
    * 
    * Note: The method is called for each deployed plugin package, even if it contains two or more 
    * registered plugins.
    * 
    * @param pluginPackageUid ID and version of the plugin package being evaluated
    * @param metadataLookup lookup of metadata collected for all deployed plugins
    * @param listener listener for reporting any validation findings
    */
   void validate(IdVersionPair pluginPackageUid, PluginMetadataLookup metadataLookup, 
         OsgiUsageValidationListener listener);

}
