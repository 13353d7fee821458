package com.vmware.h5.sdk.plugin.migration.factory;

import com.vmware.h5.sdk.plugin.migration.model.PluginBuilderConfig;

/**
 * Builds one part of the manifest model from the parsed plugin project.
 */
public interface ModelFactory<T> {

   T createModel(PluginBuilderConfig pluginBuilderConfig) throws Exception;
}
