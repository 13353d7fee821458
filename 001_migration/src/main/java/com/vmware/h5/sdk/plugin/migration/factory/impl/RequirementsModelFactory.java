/*
 * Produces a Requirements wrapper whose plugin API version is fixed to the 1.0.0 manifest version.
 * The builder config passed in is not read, so every call yields the same content.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.Requirements;
import com.vmware.h5.sdk.plugin.migration.version.ManifestVersion;
import com.vmware.vise.plugin.manifest.model.requirement.PluginRequirements;

/**
 * The factory implementation to create Requirements model.
 */
public class RequirementsModelFactory
   implements ModelFactory<Requirements> {

   @Override
   public Requirements createModel(
      final PluginBuilderConfig pluginBuilderConfig) throws Exception {
      Requirements requirements = new Requirements();
      // A new instance is made per call, so callers never share one requirements object.
      PluginRequirements pluginRequirements = new PluginRequirements();
      pluginRequirements.pluginApiVersion = ManifestVersion.VERSION_1_0_0
         .getVersion();
      requirements.setPluginRequirements(pluginRequirements);
      return requirements;
   }
}
