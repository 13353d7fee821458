/*
 * Collects InventoryMenus extensions while the script document is scanned, and writes them only
 * after every other extension has been written. addToInventoryMenusList groups entries by object
 * type. handle then emits, for each type, one solution-menu extension whose children
 * processNestedMenus builds recursively, followed by vise.actions.specs extensions for the leaf
 * actions. Leaves found during the menu walk are queued in _actionSetInfos and drained by
 * addActionSets, so the walk must run before the action sets are written. Extension ids and menu
 * item ids are built from the transformer's shared _uniqueIdentifier counter.
 */
package com.vmware.vise.vim.extension.h5;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.extension.PluginConstants;
import com.vmware.vise.vim.extension.ScriptPluginUtil;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class InventoryMenuHandler extends PluginHandler {

   /** The action extensions need to be written together with the inventoryMenu.
     * Hence they are delayed and the list of actionSets and their related objects are 
     * maintained in the below objects.
     * */
   private ArrayList<ScriptPluginUtil.ActionSetInfo> _actionSetInfos = new ArrayList<ScriptPluginUtil.ActionSetInfo>();

   /**
    * Maps each object type to its menu entries, kept in the order they were added. HashMap gives
    * no fixed order across types, so the order of the per-type extensions, and the count in their
    * uids, follows the map's iteration order.
    */
   private Map<String, List<ScriptPluginUtil.InventoryMenuInfo>> inventoryMenus = new HashMap<String, List<ScriptPluginUtil.InventoryMenuInfo>>();

   InventoryMenuHandler(H5VcScriptPluginTransformer transformer, ScriptPluginService scriptPluginService,
         VcService vcService, FileWriter plugin) {
      super(transformer, scriptPluginService, vcService, plugin);
   }

   /**
    * Only records the entry; nothing is written here. pluginName is stored as the key that later
    * prefixes action-set extension ids.
    */
   void addToInventoryMenusList(String pluginName, String description, Element inventoryMenuElement,
         Node scriptConfigurationNode, String extensionPtType, String display)
         throws IOException {
      ScriptPluginUtil.InventoryMenuInfo inventoryMenuInfo = new ScriptPluginUtil.InventoryMenuInfo();
      inventoryMenuInfo.element = inventoryMenuElement;
      inventoryMenuInfo.key = pluginName;
      inventoryMenuInfo.node = scriptConfigurationNode;
      inventoryMenuInfo.display = display;
      if (inventoryMenus.containsKey(extensionPtType)) {
         inventoryMenus.get(extensionPtType).add(inventoryMenuInfo);
      } else {
         List<ScriptPluginUtil.InventoryMenuInfo> list = new ArrayList<ScriptPluginUtil.InventoryMenuInfo>();
         list.add(inventoryMenuInfo);
         inventoryMenus.put(extensionPtType, list);
      }
   }

   /**
    * Take care of inventory menus. They need to be written in the end of the plugin.
    * At the time of processing InventoryMenus extensions the action set information is
    * not available.
    * @param pluginName
    * @param description
    * @throws IOException
    */
   void handle(String pluginName, String description) throws IOException {
      // Called once by processXml after all other extensions. Each object type yields one
      // extension on vsphere.core.menus.solutionMenus, labelled with the plugin description.
      String uid = null;
      String label = null;
      int count = 0;
      for (Map.Entry<String, List<ScriptPluginUtil.InventoryMenuInfo>> entry : inventoryMenus.entrySet()) {
         String extensionPtType = entry.getKey();
         List<ScriptPluginUtil.InventoryMenuInfo> list = entry.getValue();
         _transformer._uniqueIdentifier++;
         uid = ScriptPluginUtil.createUniqueKey(null, _transformer._uniqueIdentifier, pluginName);
         _plugin.append("<extension id='").append(uid).append("'>");
         _plugin.append("<extendedPoint>");
         _plugin.append("vsphere.core.menus.solutionMenus");
         _plugin.append("</extendedPoint>");
         _plugin.append("<object>");
         _plugin.append("<label>").append(description).append("</label>");
         // count numbers the types in iteration order. With pluginName p, the first type gets uid
         // com.vmware.scriptPlugins.inventoryMenus.p.0 and the next gets p.1.
         _plugin.append("<uid>").append("com.vmware.scriptPlugins.inventoryMenus")
               .append(".").append(pluginName).append(".")
               .append(String.valueOf(count)).append("</uid>");

         _plugin.append("<children><Array>");
         for (int i = 0; i < list.size(); i++) {
            label = ScriptPluginUtil.getEnglishTitle(list.get(i).element);
            _transformer._uniqueIdentifier++;
            // Item ids strip spaces from the title and append the next counter value, which keeps
            // ids distinct when titles repeat. A title "Run Script" with the counter reaching 3
            // gives com.vmware.plugins.RunScript3.
            uid = "com.vmware.plugins." + label.replaceAll(" ", "") + _transformer._uniqueIdentifier;
            processNestedMenus(uid, label, list.get(i).node);
         }
         _plugin.append("</Array></children>");
         _plugin.append("</object>");
         _plugin.append("<metadata>");
         // Types that PluginConstants reports as folder types are expressed through the Folder
         // template, which filters Folder objects by child type. Any other type is written
         // directly as objectType.
         if (PluginConstants.folderTypeContains(extensionPtType)) {
            String folderType = PluginConstants.getFolderType(extensionPtType);
            String formattedData = DataRepository.getSchema("Folder");
            formattedData = ScriptPluginUtil.replace(formattedData, "$folderType", folderType);
            _plugin.append(formattedData);
         } else {
            _plugin.append("<objectType>").append(extensionPtType).append("</objectType>");
         }
         _plugin.append("</metadata>");
         _plugin.append("</extension>");
         // addActionSets writes every queued leaf for this type and then empties the queue. The
         // first pass of this loop therefore writes them all, and later passes find the queue
         // empty; clearing also keeps one type's leaves from reappearing under the next type.
         for (int i = 0; i < list.size(); i++) {
            addActionSets(list.get(i).node, extensionPtType, list.get(i).element, "InventoryMenus", list.get(i).key,
                  list.get(i).display);
         }
         count++;
      }
   }

   /**
    * Handle all the ActionSet objects collected from the nested menus
    * @param node
    * @param extensionPtType
    * @param pluginName
    * @param display
    * @param element 
    * @throws IOException
    */
   private void addActionSets(Node node, String extensionPtType, Element element, String extensionPt,
         String pluginName, String display)
         throws IOException {
      // Each leaf becomes its own extension with a fresh counter-based id: with pluginName p and
      // the counter at 5, the id is p5.actionSets.
      for (ScriptPluginUtil.ActionSetInfo actionSetInfo : _actionSetInfos) {
         _transformer._uniqueIdentifier++;
         StringBuffer uid = new StringBuffer(pluginName);
         uid.append(_transformer._uniqueIdentifier).append(".").append("actionSets");
         _plugin.append("<extension id='" + uid + "'>");
         _plugin.append("<extendedPoint>vise.actions.specs</extendedPoint>");
         _plugin.append("<object>");
         _plugin.append("<uid>" + actionSetInfo.uid + "</uid>");
         _plugin.append("<label>" + actionSetInfo.label + "</label>");
         _plugin.append("<viewUrl>" + actionSetInfo.url + "</viewUrl>");
         _plugin.append("</object>");
         // processMetaData, inherited from PluginHandler, is given the leaf's element and child
         // nodes before the closing tag is appended.
         processMetaData(actionSetInfo.element, actionSetInfo.node.getChildNodes(), extensionPt,
               extensionPtType);
         _plugin.append("</extension>");
      }
      _actionSetInfos.clear();
   }

   /**
    * Writes one ActionMenuItemSpec for the node and recurses into its extension children. An
    * extension element that contains nested extension elements becomes a submenu, and one that
    * contains none becomes an action leaf.
    */
   private void processNestedMenus(String uid, String label, Node scriptConfiguration) throws IOException {
      boolean hasChild = false;
      NodeList children = scriptConfiguration.getChildNodes();
      _plugin.append("<com.vmware.actionsfw.ActionMenuItemSpec>");
      // Only direct children are checked and the match is by node name, so text and comment nodes
      // never count.
      for (int i = 0; i < children.getLength(); i++) {
         if (children.item(i).getNodeName().equals("extension")) {
            hasChild = true;
            break;
         }
      }
      if (hasChild) {
         _plugin.append("<label>" + label + "</label>");
         _plugin.append("<uid>" + uid + "</uid>");
         _plugin.append("<children><Array>");
         for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeName().equals("extension")) {
               label = ScriptPluginUtil.getEnglishTitle((Element) children.item(i));
               _transformer._uniqueIdentifier++;
               StringBuffer id = new StringBuffer("com.vmware.plugins.");
               id.append(label.replaceAll(" ", ""))
                     .append(_transformer._uniqueIdentifier);
               processNestedMenus(id.toString(), label, children.item(i));
            }
         }
         _plugin.append("</Array></children>");
      } else {
         _plugin.append("<type>action</type>");
         _plugin.append("<label>" + label + "</label>");
         _plugin.append("<uid>" + uid + "</uid>");
         Element extension = (Element) scriptConfiguration;
         String url = ScriptPluginUtil.getNodeValue(extension, "url");
         // getElementsByTagName searches all descendants, so the first url element anywhere below
         // the leaf decides the display mode. The mode defaults to browser when that element has
         // no display attribute.
         Element urlElement = (Element) extension.getElementsByTagName("url").item(0);
         String display = "browser";
         if (urlElement.hasAttribute("display")) {
            display = urlElement.getAttributeNode("display").getNodeValue();
         }
         // The leaf's uid is mapped to its script url through ScriptPluginUtil. The leaf is then
         // queued so that addActionSets can later write its action-set extension.
         ScriptPluginUtil.createExtensionToUrlMap(_scriptPluginService, _vcService, uid, url);
         ScriptPluginUtil.ActionSetInfo actionSetInfo = new ScriptPluginUtil.ActionSetInfo();
         actionSetInfo.uid = uid;
         actionSetInfo.url = url;
         actionSetInfo.display = display;
         actionSetInfo.label = label;
         actionSetInfo.node = scriptConfiguration;
         actionSetInfo.element = extension;
         _actionSetInfos.add(actionSetInfo);
      }
      _plugin.append("</com.vmware.actionsfw.ActionMenuItemSpec>");
   }
}
