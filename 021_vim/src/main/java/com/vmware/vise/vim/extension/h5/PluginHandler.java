/*
 * Base class for the handlers that turn script plugin elements into HTML5 plugin XML. It holds the
 * transformer, the two services and the writer that every subclass appends its fragments to.
 * processMetaData decides whether an extension gets a metadata block. When it does, it writes a
 * folder type or object type, then any custom attributes, then the privilege.
 */
package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.PluginConstants;
import com.vmware.vise.vim.extension.ScriptPluginUtil;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
*
* @ingroup vim-extension
* @brief Transform script plugin to HTML5 plugin
*/
class PluginHandler {
   /**
    * Subclasses raise this transformer's _uniqueIdentifier to make extension ids.
    */
   H5VcScriptPluginTransformer _transformer;
   ScriptPluginService _scriptPluginService;
   VcService _vcService;
   /**
    * Shared by all handlers built with it. Nothing in this class closes it.
    */
   FileWriter _plugin;

   /**
    * Log output goes under the category of H5VcScriptPluginManager, not this class.
    */
   static final Log _logger =
      LogFactory.getLog(H5VcScriptPluginManager.class);

   PluginHandler(H5VcScriptPluginTransformer transformer,
                 ScriptPluginService scriptPluginService,
                 VcService vcService,
                 FileWriter plugin)
   {
      _transformer = transformer;
      _scriptPluginService = scriptPluginService;
      _vcService = vcService;
      _plugin = plugin;
   }

   /**
    * Appends the metadata block (folder or object type, custom attributes
    * and privilege) of an extension, if there is any to write.
    */
   void processMetaData(Element element,
                        NodeList extensionAttributes,
                        String extensionType,
                        String objectType)
      throws IOException
   {
      // A null list counts as no attributes. Any child node counts, even one that is not a
      // customAttribute.
      boolean ELEMENT_NODES_PRESENT = false;
      if (extensionAttributes != null) {
         ELEMENT_NODES_PRESENT = (extensionAttributes.getLength() != 0);
      }
      boolean PRIVILEGE_NODES_PRESENT =
         (element.getAttributeNode("privilege") != null) ?
            true : false;
      boolean EXTENSION_TYPE_INVENTORY_MENUS =
         extensionType.equals("InventoryMenus");
      // Toolbars and MainMenus never get a metadata block, whatever the other flags say.
      boolean EXTENSION_POINT_CHECK =
         !extensionType.equals("Toolbars") &&
        !extensionType.equals("MainMenus");
      // For example, InventoryMenus with no attributes and no privilege still writes a block.
      // HomeView with neither writes nothing at all.
      if ((ELEMENT_NODES_PRESENT       ||
           PRIVILEGE_NODES_PRESENT     ||
           EXTENSION_TYPE_INVENTORY_MENUS) &&
           EXTENSION_POINT_CHECK)
      {
         _plugin.append("<metadata>");
         // Set folder-type if folder type matches the selected object-type
         if (PluginConstants.folderTypeContains(objectType)) {
            String folder = ScriptPluginUtil.replace(
                                                DataRepository.getSchema("Folder"),
                                                        "$folderType",
                                             PluginConstants.getFolderType(objectType)
                                             );
            _plugin.append(folder);
         } else if (extensionType.equals("InventoryMenus")) {
            _plugin.append("<objectType>" + objectType + "</objectType>");
         }

         if (extensionAttributes != null) {
            for (int item = 0; item < extensionAttributes.getLength(); item++) {
               // Only customAttribute children are written. Each must have a name attribute, or
               // getAttributeNode returns null and getNodeValue throws.
               if (extensionAttributes.item(item).getNodeName().equals("customAttribute")) {
                  Element attribute = (Element)extensionAttributes.item(item);
                  String key = attribute.getAttributeNode("name")
                                   .getNodeValue();
                  String value = ScriptPluginUtil.getNodeValue(attribute);
                  _plugin.append(getCustomAttributeMetadata(key, value));
               }
            }
         }
         // Get Privileges
         if (element.getAttributeNode("privilege") != null) {
            _plugin.append("<privilege>");
            _plugin.append(
               element.getAttributeNode("privilege")
                  .getNodeValue());
            _plugin.append("</privilege>");
         }
         _plugin.append("</metadata>");
         // The closing extension tag is written only for these two types, and only inside this
         // branch, that is, only when a metadata block was written.
         if (extensionType.equals("HomeView") ||
             extensionType.equals("InventoryView"))
         {
            _plugin.append("</extension>");
         }
      }
   } // processMetaData

   /**
    * Wraps the value in an element named after the key.
    */
   public static String getCustomAttributeMetadata(String key, String value) {
      // Key and value are inserted as given, without escaping. For example, ("color", "red") gives
      // "<color>red</color>".
      StringBuffer metadata = new StringBuffer();
      metadata.append("<").append(key).append(">");
      metadata.append(value);
      metadata.append("</").append(key).append(">");
      return metadata.toString();
   }
}
