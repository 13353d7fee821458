/*
 * Parses command-line arguments into the settings for one conversion run. The constructor does all
 * the parsing at once. On a missing required option, a missing option value or an unsupported sdk
 * version, it prints a message and calls System.exit(1) rather than throwing.
 */
package com.vmware.h5.sdk.plugin.migration.config;

import com.vmware.h5.sdk.plugin.migration.PluginMigratorConstants;
import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.h5.sdk.plugin.migration.version.ManifestVersion;
import com.vmware.h5.sdk.plugin.migration.version.ManifestVersionValidator;

public class Configuration  {

   private String projectDir;
   private String outputDir;
   private String sdkVersion;
   private boolean isHelp;

   public Configuration(String[] args){
      this.processArgs(args);
   }

   public String getProjectDir() {
      return projectDir;
   }

   public void setProjectDir(String projectDir) {
      this.projectDir = projectDir;
   }

   public String getOutputDir() {
      return this.outputDir;
   }

   public void setOutputDir(String outputDir) {
      this.outputDir = outputDir;
   }

   public String getSdkVersion() {
      return this.sdkVersion;
   }

   public void setSdkVersion(String sdkVersion) {
      this.sdkVersion = sdkVersion;
   }

   public boolean isHelp() {
      return isHelp;
   }

   public void setHelp(boolean help) {
      isHelp = help;
   }

   /**
    * If help is requested, every other option is skipped and projectDir, outputDir and sdkVersion
    * stay null.
    */
   private void processArgs(final String[] args) {
      isHelp = isHelpOptionPresent(args);

      if(!isHelp) {
         projectDir = getOptionValue(args, PluginMigratorConstants.PROJECT_DIR,
                     PluginMigratorConstants.PROJECT_DIR_ALIAS,
                     true,  "");

         outputDir = getOptionValue(args, PluginMigratorConstants.OUTPUT_DIR,
                     PluginMigratorConstants.OUTPUT_DIR_ALIAS, false, "");

         sdkVersion = getOptionValue(args, PluginMigratorConstants.SDK_VERSION,
                      PluginMigratorConstants.SDK_VERSION_ALIAS,
                      false, ManifestVersion.VERSION_1_0_0.getVersion());

         // The version is either the given value or the 1.0.0 default. It must pass
         // ManifestVersionValidator, otherwise the process ends here.
         if(!PluginMigrationUtils.isStringEmpty(sdkVersion)
                && !ManifestVersionValidator.validate(sdkVersion)) {
            System.out.println(String.format("The specified target sdk version %s is not supported", sdkVersion));
            System.exit(1);
         }

         // Runs after validation, so an absent -o makes output go to the project directory.
         if(PluginMigrationUtils.isStringEmpty(outputDir))
            outputDir = projectDir;
      }
   }

   /**
    * Scans every argument, so "-h" anywhere, even in a value position, turns on help.
    */
   private boolean isHelpOptionPresent(final String[] args) {
         for(String arg : args) {
            if(PluginMigratorConstants.HELP.equalsIgnoreCase(arg) ||
                  PluginMigratorConstants.HELP_ALIAS.equalsIgnoreCase(arg))
               return true;
         }

      return false;
   }

   /**
    * Uses the first occurrence of the option or its alias, and returns the next token as is. "-p"
    * as the last argument, or followed by an empty string, exits with code 1. An absent option
    * exits only when isRequired is true; otherwise defaultValue is returned.
    */
   private String getOptionValue(final String[] args, final String option,
                                 final String optionAlias, boolean isRequired,
                                 final String defaultValue) {
      for(int i = 0, len = args.length; i < len; ++i) {
         if(args[i].equalsIgnoreCase(option)
               || args[i].equalsIgnoreCase(optionAlias)) {

            if(i + 1 > len - 1 || PluginMigrationUtils.isStringEmpty(args[i + 1])) {
               System.out.println(
                           String.format("Option value is not present for option : %s",
                                         args[i]));
               System.exit(1);
            }

            return args[i + 1];
         }
      }

      if(isRequired) {
         System.out.println(
                     String.format("Required option is not present : %s or %s",
                                   option, optionAlias));
         System.exit(1);
      }

      return defaultValue;
   }
}
