/*
 * Holds the element, attribute and placeholder-variable names used when reading and expanding the
 * XML plugin file, plus two fixed lookup tables. One table maps legacy object type names to
 * current type names, and the other maps folder kinds to the object type they contain. The static
 * helpers only read these tables, which are filled once in static initializers and never changed
 * by the shown code.
 */
package com.vmware.vise.vim.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants used for parsing the xml plugin file.
 *
 */

public class PluginConstants {

   /**
    * Names the plugin sections that can serve as extension targets; logInvalidExtension lists
    * HomeView, InventoryMenus and InventoryView as the supported ones.
    */
   public static final String INVENTORY_MENUS = "InventoryMenus";
   public static final String HOME_VIEW = "HomeView";
   public static final String MAIN_MENUS = "MainMenus";
   public static final String TOOLBARS = "Toolbars";
   public static final String INVENTORY_VIEW = "InventoryView";
   public static final String FOLDER = "Folder";
   public static final String PLUGIN_PACKAGE = "plugin-package";

   /**
    * Extension point and id used when script plugin inventory menus are registered as solution
    * menus.
    */
   public static final String SOLUTION_MENUS_EXTENSION_POINT = "vsphere.core.menus.solutionMenus";
   public static final String INVENTORY_MENUS_ID = "com.vmware.scriptPlugins.inventoryMenus";

   /**
    * Value of the display attribute that selects display in a browser.
    */
   public static final String BROWSER_DISPLAY = "browser";

   // Plugin file nodes
   public static final String PLUGIN_NODE = "plugin";
   public static final String EXTENSION_NODE = "extension";
   public static final String RESOURCES_NODE = "resources";
   public static final String MODULE_NODE = "module";
   public static final String SCRIPT_CONFIGURATION_NODE = "scriptConfiguration";
   public static final String DESCRIPTION_NODE = "description";
   public static final String EXTENDED_POINT = "extendedPoint";
   public static final String VERSION_NODE = "version";
   public static final String NAME_NODE = "name";
   public static final String TITLE_NODE = "title";
   public static final String KEY_NODE = "key";
   public static final String URL_NODE = "url";
   public static final String ICON_NODE = "icon";
   public static final String ICON_SMALLER_NODE = "iconSmaller";
   public static final String VENDOR_NODE = "vendor";
   public static final String MULTI_VC_SUPPORTED_NODE = "multiVCsupported";
   public static final String TEMPLATE_INSTANCE_NODE = "templateInstance";
   public static final String DEFAULT_BUNDLE = "defaultBundle";

   // Plugin file attributes
   public static final String PRIVILEGE_ATTRIBUTE = "privilege";
   public static final String PARENT_ATTRIBUTE = "parent";
   public static final String TREE_STYLE_ATTRIBUTE = "treestyle";
   public static final String CUSTOM_ATTRIBUTE = "customAttribute";
   public static final String DISPLAY_ATTRIBUTE = "display";
   public static final String LOCALE_ATTRIBUTE = "locale";
   public static final String URI_ATTRIBUTE = "uri";

   // Plugin file variables
   public static final String URL_VARIABLE = "$url";
   /**
    * The "$"-prefixed names are placeholders meant to be swapped for real values in template text,
    * for example through ScriptPluginUtil.replace.
    */
   public static final String EXTENSION_POINT_VARIABLE = "$extensionPoint";
   public static final String ID_VARIABLE = "$id";
   public static final String EXTENSION_ID_VARIABLE = "$extensionId";
   public static final String DESCRIPTION_VARIABLE = "$description";
   public static final String VERSION_VARIABLE = "$version";
   public static final String NAME_VARIABLE = "$name";
   public static final String VENDOR_VARIABLE = "$vendor";
   public static final String LABEL_VARIABLE = "$label";
   public static final String UID_VARIABLE = "$uid";
   public static final String DISPLAY_VARIABLE = "$display";
   public static final String ICON_VARIABLE = "$icon";
   public static final String ICON_SMALLER_VARIABLE = "$smallerIcon";
   public static final String MULTI_VC_SUPPORTED_VARIABLE = "$multiVCsupported";
   public static final String FOLDER_TYPE_VARIABLE = "$folderType";

   /**
    * Legacy type name to current type name. A value may hold several type names separated by
    * commas, as for DistributedVirtualSwitch.
    */
   private static final Map<String, String> objectTypeByLegacyObjectType = new HashMap<String, String>();
   static {
      objectTypeByLegacyObjectType.put("Cluster", "ClusterComputeResource");
      objectTypeByLegacyObjectType.put("Host", "HostSystem");
      objectTypeByLegacyObjectType.put("DistributedVirtualSwitch",
                                       "DistributedVirtualSwitch,VmwareDistributedVirtualSwitch");
   }

   /**
    * Folder kind to the type of object it holds. For example, HostFolder maps to ComputeResource.
    */
   private static final Map<String, String> folderType = new HashMap<String, String>();
   static {
      folderType.put("VirtualMachineFolder", "VirtualMachine");
      folderType.put("DatacenterFolder", "Datacenter");
      folderType.put("NetworkFolder", "Network");
      folderType.put("HostFolder", "ComputeResource");
      folderType.put("DatastoreFolder", "Datastore");
   }

   /**
    * Unknown names pass through unchanged. "Host" gives "HostSystem", while "VirtualMachine" is
    * returned as given.
    */
   public static String getLegacyType(String legacyType) {
      String type = objectTypeByLegacyObjectType.get(legacyType);
      return type != null ? type : legacyType;
   }

   /**
    * Returns null for a name that is not a folder kind; folderTypeContains lets callers check
    * first.
    */
   public static String getFolderType(String type) {
      return folderType.get(type);
   }

   public static boolean folderTypeContains(String type) {
      return folderType.containsKey(type);
   }
}
