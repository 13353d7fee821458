/*
 * Turns a script plugin's main menu tree into flat HTML5 main menu action extensions. handle looks
 * at the children of parentNode. If any child is named "extension", the node is a sub menu, and
 * handle recurses into each such child with that child's title added to the label path. Otherwise
 * the node is a leaf: one extension is filled from the MainMenus schema, its id is mapped to its
 * url, and the item is appended to the shared writer. Labels join titles with "&gt;", and ids come
 * from the transformer's shared counter.
 */
package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.ScriptPluginUtil;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.FileWriter;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
*
* @ingroup vim-extension
* @brief Transform script plugin to HTML5 plugin
*/
class MainMenuHandler extends PluginHandler {
   MainMenuHandler(H5VcScriptPluginTransformer transformer,
                   ScriptPluginService scriptPluginService,
                   VcService vcService,
                   FileWriter plugin)
   {
      super(transformer, scriptPluginService, vcService, plugin);
   }

   /**
    * Appends main menu extensions, descending into sub menus until the
    * leaf entries are reached.
    */
   void handle(Element element,
               Node parentNode,
               String pluginId,
               String parentTitle,
               String entityTitle,
               boolean doRecursive)
      throws IOException
   {
      // The first pass only decides whether the node is a sub menu. The scan stops at the first
      // child named "extension".
      boolean parentNodeIsSubMenu = false;
      NodeList nodeList = parentNode.getChildNodes();

      for (int child = 0; child < nodeList.getLength(); child++) {
         if (nodeList.item(child).getNodeName().equals("extension")) {
            parentNodeIsSubMenu = true;
            break;
         }
      }
      if (parentNodeIsSubMenu) {
         // Every child named "extension" is handled in document order. Other children, such as
         // whitespace text nodes, are skipped.
         for (int child = 0; child < nodeList.getLength(); child++) {
            if (nodeList.item(child).getNodeName().equals("extension")) {
               // The element is reassigned to the child, so the leaf branch of the recursive call
               // reads its url and title from that child.
               element = (Element)nodeList.item(child);
               String menuName = ScriptPluginUtil.getEnglishTitle(element);
               // The child's title is already appended to parentTitle here. Passing false keeps
               // the leaf from appending it a second time. For example, "Tools" with leaf "Backup"
               // gives "Tools &gt; Backup".
               handle(element,
                      nodeList.item(child),
                      pluginId,
                      parentTitle + " &gt; " + menuName,
                      entityTitle,
                      false);
            }
         }

      } else { // leaf node
         // read where the url is displayed
         Element urlElement = (Element) element.getElementsByTagName("url").item(0);
         // Used when the url element has no display attribute.
         String targetBrowser = "browser";
         // A leaf must contain a url element. Otherwise item(0) is null and this call throws
         // NullPointerException.
         if (urlElement.hasAttribute("display")) {
            targetBrowser =  urlElement.getAttributeNode("display").getNodeValue();
         }
         String url = ScriptPluginUtil.getNodeValue(element, "url");
         String extension = DataRepository.getSchema("MainMenus");

         // One increment serves both keys below. They share the number and differ only in their
         // prefixes.
         _transformer._uniqueIdentifier++;
         String extensionName = ScriptPluginUtil.createUniqueKey(
                                                   "com.vmware.plugin.mainMenus",
                                              _transformer._uniqueIdentifier,
                                                   pluginId);
         String id = ScriptPluginUtil.replace(extension, "$id", extensionName);
         // The $uid placeholder gets the action key, while $id holds the menu key.
         String actionExtensionId = ScriptPluginUtil.replace(id,
                                                          "$uid",
                                                          ScriptPluginUtil.createUniqueKey(
                                                               "com.vmware.plugin.mainMenu.actions",
                                                          _transformer._uniqueIdentifier,
                                                               pluginId));

         String subMenu = ScriptPluginUtil.getEnglishTitle(element);

         // Create map
         ScriptPluginUtil.createExtensionToUrlMap(_scriptPluginService,
                                                  _vcService,
                                                  extensionName,
                                                  url);
         // Only a direct call with a leaf passes true. For example, "Plugin" with leaf "Backup"
         // gives "Plugin &gt; Backup". If the label is then longer than 60 characters, it is cut
         // back to entityTitle plus the leaf title. Each "&gt;" counts as four characters in that
         // check.
         if (doRecursive) {
            parentTitle = parentTitle + " &gt; " + subMenu;
         }
         // label must not be longer than 60 chars
         if (parentTitle.length() > 60) parentTitle = entityTitle + " &gt; " + subMenu;
         String item = actionExtensionId;

         // set the labels
         item = ScriptPluginUtil.replace(item, "$label", parentTitle);
         // set the URL
         item = ScriptPluginUtil.replace(item, "$url", url);

         // The display target is either the url's display attribute or the default "browser".
         item = ScriptPluginUtil.replace(item, "$display", targetBrowser);
         _plugin.append(item);
      }
   }
}
