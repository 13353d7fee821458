/*
 * Command-line entry point for the manifest converter. It builds a Configuration from the
 * arguments, then either prints help or runs a PluginConfigParser with that configuration.
 */
package com.vmware.h5.sdk.plugin.migration;

import com.vmware.h5.sdk.plugin.migration.config.Configuration;
import com.vmware.h5.sdk.plugin.migration.parser.Parser;
import com.vmware.h5.sdk.plugin.migration.parser.impl.PluginConfigParser;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;

public class PluginManifestConverter {

   public static void main(final String[] args) {
      Configuration config = new Configuration(args);

      // Help takes precedence, because Configuration reads no directory or version options once a
      // help flag is present.
      if(config.isHelp()) {
         PluginMigrationUtils.printPluginManifestConverterHelp();
      } else {
         Parser pluginConfigParser = new PluginConfigParser(config);

         pluginConfigParser.parse();
      }

   }
}
