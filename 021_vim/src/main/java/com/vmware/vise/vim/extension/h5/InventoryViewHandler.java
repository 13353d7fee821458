/*
 * Builds one inventory view extension from a script plugin element by filling the placeholders of
 * the InventoryView schema template, appends the result to the shared plugin writer, and registers
 * the new extension id with its url. The id comes from the transformer's shared counter, which is
 * raised before each key is made, so each call gets a number not used before by any handler
 * sharing that transformer.
 */
package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.ScriptPluginUtil;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.FileWriter;
import java.io.IOException;

import org.w3c.dom.Element;

/**
*
* @ingroup vim-extension
* @brief Transform script plugin to HTML5 plugin
*/
class InventoryViewHandler extends PluginHandler {
   InventoryViewHandler(H5VcScriptPluginTransformer transformer,
                        ScriptPluginService scriptPluginService,
                        VcService vcService,
                        FileWriter plugin)
   {
      super(transformer, scriptPluginService, vcService, plugin);
   }

   /**
    * Appends an inventory view extension for the given element and maps
    * the generated extension id to its url.
    */
   void handle(Element element, String pluginId, String extensionUrl, String multiVCsupported) throws IOException {

      // Extension name and extension id will be the same.
      String extension = DataRepository.getSchema("InventoryView");

      // The same generated url goes into the template and into the extension-to-url map, so the
      // two always agree.
      String url = ScriptPluginUtil.generateUrl(extensionUrl, _vcService);
      String item = ScriptPluginUtil.replace(extension, "$url", url);
      // The counter is raised before the key is built, so the key never reuses the number from the
      // previous call. MainMenuHandler raises the same counter.
      _transformer._uniqueIdentifier++;
      // Unlike the main menu keys, this key is built with a null prefix.
      String extensionName = ScriptPluginUtil.createUniqueKey(
                                                null,
                                                _transformer._uniqueIdentifier,
                                                pluginId);
      item = ScriptPluginUtil.replace(item, "$id", extensionName);
      item = ScriptPluginUtil.replace(item, "$extensionId", extensionName);
      item =  ScriptPluginUtil.replace(item, "$multiVCsupported", multiVCsupported);
      // "name" is English display name.
      String title = ScriptPluginUtil.getNodeValue(element, "title");
      item = ScriptPluginUtil.replace(item, "$name", title);
      // The element must carry a parent attribute. Without it getAttributeNode returns null and
      // the chained getNodeValue throws NullPointerException.
      item = ScriptPluginUtil.replace(item, "$extensionPoint",
                                      DataRepository.getExtensionPoint(
                                          element.getAttributeNode("parent")
                                                      .getNodeValue()
                                 ));
      // The item is appended only after every placeholder has been filled. Fragments land in the
      // writer in the order the handlers are called.
      _plugin.append(item);

      // Create map
      ScriptPluginUtil.createExtensionToUrlMap(_scriptPluginService,
                                               _vcService,
                                               extensionName,
                                               url);
   }
}
