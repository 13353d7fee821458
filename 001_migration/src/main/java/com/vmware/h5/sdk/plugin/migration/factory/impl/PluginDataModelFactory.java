/*
 * Assembles the complete PluginData by getting a factory from ModelFactoryProvider for each part
 * (object scopes, plugin config, home scope, definitions and requirements) and running each one on
 * the same builder config. All parts are created before PluginData is built. An exception from any
 * factory therefore propagates and no partial result is returned.
 */
package com.vmware.h5.sdk.plugin.migration.factory.impl;

import com.vmware.h5.sdk.plugin.migration.factory.ModelFactory;
import com.vmware.h5.sdk.plugin.migration.factory.ModelFactoryProvider;
import com.vmware.h5.sdk.plugin.migration.model.ObjectScopes;
import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;
import com.vmware.h5.sdk.plugin.migration.model.Requirements;
import com.vmware.vise.plugin.manifest.model.Definitions;
import com.vmware.vise.plugin.manifest.model.PluginConfig;
import com.vmware.vise.plugin.manifest.model.PluginData;
import com.vmware.vise.plugin.manifest.model.home.HomeScope;

/**
 * The factory implementation to create PluginData model.
 * 
 */
public class PluginDataModelFactory implements ModelFactory<PluginData> {

   @Override
   public PluginData createModel(final PluginBuilderConfig pluginBuilderConfig)
      throws Exception {
      // The manifest version written out is the SDK version from the configuration.
      String manifestVersion = pluginBuilderConfig.getConfiguration()
         .getSdkVersion();
      
      ObjectScopes objectScopes = ModelFactoryProvider
         .getFactory(ObjectScopes.class).createModel(pluginBuilderConfig);

      PluginConfig configuration = ModelFactoryProvider
         .getFactory(PluginConfig.class).createModel(pluginBuilderConfig);

      HomeScope homeScope = ModelFactoryProvider
         .getFactory(HomeScope.class).createModel(pluginBuilderConfig);

      Definitions definitions = ModelFactoryProvider
         .getFactory(Definitions.class).createModel(pluginBuilderConfig);

      Requirements requirements = ModelFactoryProvider
         .getFactory(Requirements.class)
         .createModel(pluginBuilderConfig);

      // Object scopes and the plugin config go through the constructor; the other parts are set as
      // fields afterwards.
      PluginData pluginData = new PluginData(
         objectScopes.getObjectScopesMap(), configuration);

      pluginData.manifestVersion = manifestVersion;

      pluginData.homeScope = homeScope;

      pluginData.definitions = definitions;

      // Only the inner PluginRequirements is stored, not the Requirements wrapper.
      pluginData.requirements = requirements.getPluginRequirements();

      return pluginData;

   }

}
