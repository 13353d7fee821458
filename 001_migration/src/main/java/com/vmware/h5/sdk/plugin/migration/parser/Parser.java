package com.vmware.h5.sdk.plugin.migration.parser;

/**
 * Converts the plugin project named by the configuration.
 */
public interface Parser {

   void parse();
}
