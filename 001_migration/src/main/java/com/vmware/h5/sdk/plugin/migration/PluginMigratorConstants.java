/*
 * Shared string and number constants for the migration tool: command-line option names with their
 * short aliases, input and output file names, manifest header keys, message prefixes, action class
 * names, property names and the help text.
 */
package com.vmware.h5.sdk.plugin.migration;

public class PluginMigratorConstants {

   /**
    * Configuration compares these option names and aliases case-insensitively. For example,
    * "--PROJECTDIR" is accepted as well as "-p".
    */
   public static final String PROJECT_DIR = "--projectDir";
   public static final String PROJECT_DIR_ALIAS = "-p";
   public static final String OUTPUT_DIR = "--outputDir";
   public static final String OUTPUT_DIR_ALIAS = "-o";
   public static final String SDK_VERSION = "--sdkVersion";
   public static final String SDK_VERSION_ALIAS = "-v";
   public static final String HELP = "--help";
   public static final String HELP_ALIAS = "-h";
   /**
    * Names of the files the tool reads from the project directory or writes to the output
    * directory, as the help text describes.
    */
   public static final String PLUGIN_XML_FILE = "plugin.xml";
   public static final String PLUGIN_PKG_FILE = "plugin-package.xml";
   public static final String PLUGIN_JSON_FILE = "plugin.json";
   public static final String EXTENSION = "extension";
   public static final String EXTENDED_POINT = "extendedPoint";
   public static final String MANIFEST_FILE = "MANIFEST.MF";
   public static final String REPORT_FILE = "report.txt";
   public static final String SPRITE_IMAGE_LIGHT_FILE = "sprite-image-light.png";
   public static final String SPRITE_IMAGE_DARK_FILE = "sprite-image-dark.png";
   public static final String SPRITE_PLACEHOLDER_ICON_LIGHT_IMAGE_FILE =  "placeholder-light.png";
   public static final String SPRITE_PLACEHOLDER_ICON_DARK_IMAGE_FILE =  "placeholder-dark.png";
   public static final String ERROR_MESSAGE_PREFIX = "ERROR";
   public static final String WARNING_MESSAGE_PREFIX = "WARN";
   /**
    * Separates a header key such as Manifest-Version or Web-ContextPath from its value in a
    * MANIFEST.MF line.
    */
   public static final String MANIFEST_FILE_CONTENT_SEPARATOR = ":";
   public static final String MANIFEST_VERSION = "Manifest-Version";
   public static final String WEB_CONTEXT_PATH = "Web-ContextPath";
   /**
    * Fully qualified class names of action delegates, kept as plain strings so they can be
    * compared with class names written in plugin.xml.
    */
   public static final String MODAL_ACTION = "com.vmware.vsphere.client.HtmlPluginModalAction";
   public static final String HTML_BRIDGE_ACTION = "com.vmware.vsphere.client.htmlbridge.HtmlActionDelegate";
   public static final short ICON_SIZE = 32;
   public static final String CONFIG_TEMPLATE_PROPERTY = "config/template";
   /**
    * Property names as they appear inside conditions in plugin metadata.
    */
   public static final String IS_NORMAL_OR_PRIMARY_VM_PROPERTY = "isNormalVMOrPrimaryFTVM";
   public static final String IS_NORMAL_VM_PROPERTY = "isNormalVM";

   /**
    * Describes the defaults that Configuration actually applies: outputDir falls back to
    * projectDir, and sdkVersion falls back to ManifestVersion.VERSION_1_0_0. Keep this text in
    * step with that code.
    */
   public static final String HELP_TEXT = "Options:\n\n" +
         "--projectDir or -p : Required path to the project directory which contains " +
         "the plugin.xml, MANIFEST.MF, locale properties files and plugin's css and images." +
         "\n\n" +
         "--outputDir or -o  : Optional path to the output directory where the converted " +
         "plugin.json, sprite image file " +
         "and report.txt file are placed. " +
         "If this option is not specified then the converted files will be " +
         "placed in the project directory specified with --projectDir or -p option." +
         "\n\n" +
         "--sdkVersion or -v : Optional property to specify the target sdk version for the " +
         "manifest conversion. The default value is the initial sdk version \"1.0.0\"." +
         "\n\n" +
         "--help or -h       : Provides help on the input options.";
}
