package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.PluginConstants;
import com.vmware.vise.vim.extension.ScriptPluginUtil;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.FileWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Transforms the script.xml files to plugin.xml
 * Also creates the extensions for extension points like
 * MainMenus, Home View, Inventory View, Inventory Menus  
 */
public class H5VcScriptPluginTransformer {

   private static final Log _logger = LogFactory.getLog(H5VcScriptPluginManager.class);

   private final FileWriter _plugin;

   // Helps in uniquely identifying each extension point under a single plugin
   long _uniqueIdentifier = 0;

   /** Different handler for writing various parts of plugin */

   private final PluginPackageHandler _pluginPackageHandler;

   private final PluginHandler _pluginHandler;

   private final HomeViewHandler _homeViewHandler;

   private final InventoryViewHandler _inventoryViewHandler;

   private final InventoryMenuHandler _inventoryMenuHandler;

   private final MainMenuHandler _mainMenuHandler;

   /**
    * Constructor
    * @param scriptPluginService Service providing information about script plugins
    * @param vcService Service providing vCenter Server information  
    * @param plugin File writer for writing plugin.xml
    * @param pluginPackage File writer for pluginPackage.xml
    */
   public H5VcScriptPluginTransformer(ScriptPluginService scriptPluginService, VcService vcService,
         FileWriter plugin, FileWriter pluginPackage) {

      // initialize the plugin handler with xml writer
      _pluginHandler = new PluginHandler(this, scriptPluginService, vcService, plugin);
      _homeViewHandler = new HomeViewHandler(this, scriptPluginService, vcService, plugin);
      _inventoryViewHandler = new InventoryViewHandler(this, scriptPluginService, vcService, plugin);
      _inventoryMenuHandler = new InventoryMenuHandler(this, scriptPluginService, vcService, plugin);
      _mainMenuHandler = new MainMenuHandler(this, scriptPluginService, vcService, plugin);

      _plugin = plugin;
      _pluginPackageHandler = new PluginPackageHandler(pluginPackage);
   }

   /** Processes the registration type document 
    *  
    * @param doc [in] dom document object of the registration type xml.
    * @param pluginName [in] plugin name
    */
   public void processXml(Document doc, String pluginName) throws Exception {

      // normalize the document
      doc.getDocumentElement().normalize();

      // NodeList to store all the scriptConfiguration objects.
      // In H5 land we do not expect more than 1 scriptConfiguration
      NodeList scriptConfigurationNodeList = doc.getElementsByTagName("scriptConfiguration");
      Element scriptConfigurationNode = (Element) scriptConfigurationNodeList.item(0);

      // get plugin-id
      String pluginId = ScriptPluginUtil.getNodeFromDoc(doc, "key");

      // get the version
      String version = scriptConfigurationNode.getAttributeNode("version").getNodeValue();

      // get the description
      String description = ScriptPluginUtil.getNodeFromDoc(doc, "description");

      // handle the plugin-package.xml
      _pluginPackageHandler.handle(doc, pluginId, version, description);

      String multiVCsupported = ScriptPluginUtil.getNodeFromDoc(doc, "multiVCsupported");
      if (multiVCsupported == null) {
         multiVCsupported = "false";
      }

      _plugin.write("<?xml version='1.0' encoding='UTF-8'?>");
      _plugin.write("<plugin id=\'" + pluginId + "\'>");

      // get all the extension nodes
      NodeList scriptConfigurations = scriptConfigurationNodeList.item(0).getChildNodes();

      // For the different extension type defined in script.xml call the necessary handlers
      for (int i = 0; i < scriptConfigurations.getLength(); i++) {
         Node scriptConfiguration = scriptConfigurations.item(i);

         if (scriptConfiguration.getNodeType() == Node.ELEMENT_NODE
               && scriptConfiguration.getNodeName().equals("extension")) {

            Element extension = (Element) scriptConfiguration;

            // get the extension point
            String extensionPt = extension.hasAttribute("parent")
                  ? extension.getAttributeNode("parent").getNodeValue() : null;
            if (extensionPt == null) {
               _logger
                  .error("parent attribute not found in extension elements in script plugin: " + pluginName);
               continue;
            }

            if (extension.hasAttribute("treestyle")) {
               _logger.warn("treeStyle attribute ignored in extension point: " + extensionPt
                     + ", found in script plugin: " + pluginName);
            }

            if (extensionPt.split("\\.").length > 1) {
               // extensionPt containing the following info.
               // <extension point><dot><ext point type>
               // ex. InventoryMenus.Host, <extension point> is InventoryMenus, <ext point type> is Host
               String extensionPtTypeOnly = extensionPt.split("\\.")[0];
               String legacyExtensionPtType = extensionPt.split("\\.")[1];
               String extensionPtType = PluginConstants.getLegacyType(legacyExtensionPtType);

               String url = ScriptPluginUtil.getNodeValue(extension, "url");

               if (extensionPtTypeOnly.equals("HomeView")) {
                  _homeViewHandler.handle(extension, pluginId, url, extensionPtType, multiVCsupported);

               } else if (extensionPtTypeOnly.equals("InventoryView")) {
                  _inventoryViewHandler.handle(extension, pluginId, url, multiVCsupported);

               } else if (extensionPtTypeOnly.equals("InventoryMenus")) {
                  Element urlElement = (Element) extension.getElementsByTagName("url").item(0);
                  String display = "browser";
                  if (urlElement.hasAttribute("display")) {
                     display = urlElement.getAttributeNode("display").getNodeValue();
                  }
                  _inventoryMenuHandler.addToInventoryMenusList(pluginId, description, extension, scriptConfiguration,
                        extensionPtType, display);
               } else if (extensionPtTypeOnly.equals("MainMenus")) {
                  _mainMenuHandler.handle(extension, scriptConfiguration, pluginId, extensionPtType, extensionPtType,
                        true);
               } else if (extensionPtTypeOnly.equals("Toolbars")) {
                  _logger.warn("The toolbar extension found in script plugin " + pluginName
                        + " are not supported in vSphere Web Client!");
               } else {
                  ScriptPluginUtil.logInvalidExtension(extensionPt, pluginName);
                  continue;
               }

               // Inventory menus get their metadata when they are written at the end of the file
               if (!extensionPtTypeOnly.equals("InventoryMenus")) {
                  // process all the metadata information
                  _pluginHandler.processMetaData(extension, scriptConfiguration.getChildNodes(), extensionPtTypeOnly,
                        extensionPtType);
               }
            } else {
               ScriptPluginUtil.logInvalidExtension(extensionPt, pluginName);
            }
         } // scriptConfiguration check

      }

      // handle list of all the inventory menus. They need to be processed in the end of the file. This ensures
      // that the action set information will also go in the end of file
      _inventoryMenuHandler.handle(pluginId, description);

      _plugin.append("</plugin>");
      _plugin.close();

      _uniqueIdentifier = 0;
   }
}
