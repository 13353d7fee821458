/*
 * Converts a legacy script plugin descriptor, given as a parsed DOM document, into two output
 * files: a plugin descriptor made of extension elements and a small plugin package file.
 * processXml drives the run: it writes the package file, then walks the extension children of the
 * first scriptConfiguration element and dispatches each one by the first token of its parent
 * attribute. Each handler fills a string template and appends it to the shared plugin writer.
 * InventoryMenus extensions are only collected during the walk; afterwards they are written
 * grouped by object type, followed by the action sets gathered while their menu trees were
 * written. Every generated id draws on one shared counter, and action URLs are also stored through
 * the script plugin service under the extension id joined with the service GUID.
 */
package com.vmware.vise.vim.extension;

import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.scriptPlugin.ScriptPluginService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a transformation class that converts a Script plugin XML descriptor
 * to VSphere Client plugin XML descriptor. It is used by the vSphere Client
 * during registration of Script plugins that registered through a vCenter
 */
public class ScriptPluginXmlTransformer {

   private static final Log _logger = LogFactory.getLog(ScriptPluginXmlTransformer.class);

   /**
    * Writer for the plugin descriptor. processXml opens it from the given file and closes it in
    * its finally block, and handlers append to it in call order, so the output follows the order
    * in which extensions are handled.
    */
   private FileWriter _plugin;
   /**
    * Service that stores each extension id, joined with the service GUID, together with its script
    * URL; set at the start of processXml.
    */
   private ScriptPluginService _scriptPluginService;
   /**
    * Writer for the plugin package file. createPluginPackageFile writes and closes it, and the
    * finally block in processXml closes it again, which has no effect on an already closed writer.
    */
   private FileWriter _pluginPackageFile;
   /**
    * Leaf menu items collected by processNestedMenus while a menu tree is written; addActionSets
    * turns each one into an action set extension and then empties the list.
    */
   private ArrayList<ActionSetInfo> _actionSetInfos = new ArrayList<ActionSetInfo>();
   /**
    * Supplies the URL generation context and the service GUID used in property keys; null until
    * processXml sets it.
    */
   private VcService _vcService = null;

   //id for inventoryMenus extension
   private static final String INVENTORY_MENUS_ID = "com.vmware.scriptPlugins.inventoryMenus";
   /**
    * The token of an extension's parent attribute before the first dot is compared with these
    * names to choose how processXml handles it.
    */
   private static final String INVENTORY_MENUS = "InventoryMenus";
   private static final String HOME_VIEW = "HomeView";
   private static final String MAIN_MENUS = "MainMenus";
   private static final String TOOLBARS = "Toolbars";
   private static final String INVENTORY_VIEW = "InventoryView";
   private static final String FOLDER = "Folder";
   private static final String PLUGIN_PACKAGE = "plugin-package";

   /**
    * Element and attribute names read from the script plugin descriptor.
    */
   private static final String EXTENSION_NODE = "extension";
   private static final String SCRIPT_CONFIGURATION_NODE = "scriptConfiguration";
   private static final String DESCRIPTION_NODE = "description";
   private static final String VERSION_NODE = "version";
   private static final String NAME_NODE = "name";
   private static final String TITLE_NODE = "title";
   private static final String KEY_NODE = "key";
   private static final String URL_NODE = "url";
   private static final String VENDOR_NODE = "vendor";
   private static final String MULTI_VC_SUPPORTED_NODE = "multiVCsupported";
   private static final String PRIVILEGE_ATTRIBUTE = "privilege";
   private static final String PARENT_ATTRIBUTE = "parent";
   private static final String TREE_STYLE_ATTRIBUTE = "treestyle";
   private static final String CUSTOM_ATTRIBUTE = "customAttribute";
   private static final String DISPLAY_ATTRIBUTE = "display";
   private static final String LOCALE_ATTRIBUTE = "locale";

   /**
    * Extension point under which each grouped inventory menu is registered.
    */
   private static final String SOLUTION_MENUS_EXTENSION_POINT =
      "vsphere.core.menus.solutionMenus";

  //Variables are $ preceded to disambiguate from actual xml properties.
  private static final String URL_VARIABLE = "$url";
  private static final String EXTENSION_POINT_VARIABLE = "$extensionPoint";
  private static final String ID_VARIABLE = "$id";
  private static final String EXTENSION_ID_VARIABLE = "$extensionId";
  private static final String DESCRIPTION_VARIABLE = "$description";
  private static final String VERSION_VARIABLE = "$version";
  private static final String NAME_VARIABLE = "$name";
  private static final String VENDOR_VARIABLE = "$vendor";
  private static final String LABEL_VARIABLE = "$label";
  private static final String UID_VARIABLE = "$uid";
  private static final String DISPLAY_VARIABLE = "$display";
  private static final String MULTI_VC_SUPPORT_VARIABLE = "$multiVCsupported";
  private static final String FOLDER_TYPE_VARIABLE =  "$folderType";
  /**
   * Display mode used when a url element has no display attribute.
   */
  private static final String BROWSER_DISPLAY = "browser";

  /**
   * Shared counter behind every generated id. Because it is a double, ids end in forms like .1.0
   * and .2.0. Each handler increments it before building an id, so ids stay distinct within a run;
   * processXml resets it to 0 after a run completes.
   */
  private double _uniqueIdentifier = 0;

  /**
   * Templates keyed by extension kind. Their $ placeholders are filled through replace, which
   * leaves a placeholder untouched when its value is null.
   */
  private Map<String, String> xml = new HashMap<String, String>();

  /**
   * Keyed by the full parent attribute, such as InventoryView.Host, not by the type token alone.
   */
  private Map<String, String>  extensionPtByLegacyExtensionPt =
     new HashMap<String, String>();
  /**
   * Type tokens from the descriptor mapped to the object type names written into metadata; tokens
   * that are not listed pass through unchanged.
   */
  private Map<String, String>  objectTypeByLegacyObjectType =
     new HashMap<String, String>();
  /**
   * Folder type tokens mapped to the child type used in the folder constraint. A type found here
   * gets the folder condition instead of a plain objectType element.
   */
  private Map<String, String>  folderType =
     new HashMap<String, String>();
  /**
   * InventoryMenus extensions grouped by converted object type, kept in descriptor order within
   * each group; cleared at the start of each processXml run.
   */
  private Map<String, ArrayList<InventoryMenuInfo>> inventoryMenus =
     new HashMap<String, ArrayList<InventoryMenuInfo>>();

  /**
   * Each instance builds its own templates and lookup maps once, before any run.
   */
  public ScriptPluginXmlTransformer() {
     initialize();
  }

  /**
   * Fills XML templates and map legacy properties to current.
   */
  private void initialize() {
     // Holds two extensions: the view, and a home shortcut that targets it through the same id.
     // The shortcut is left without its closing extension tag because processMetaData appends
     // metadata and then closes it.
     xml.put(HOME_VIEW, new StringBuilder()
        .append("<extension id='" + ID_VARIABLE + "'>\n")
        .append("\t<extendedPoint>vise.global.views</extendedPoint>\n")

        .append("\t<object>\n")
        .append("\t\t<name>" + NAME_VARIABLE + "</name>\n")

        .append("\t\t<componentClass className='com.vmware.vsphere.client.views.WebPluginView'>\n")
        .append("\t\t\t<object>\n")
        .append("\t\t\t\t<root>\n")
        .append("\t\t\t\t\t<multiVCsupported>" + MULTI_VC_SUPPORT_VARIABLE + "</multiVCsupported>\n")
        .append("<useContextObject>false</useContextObject>\n")
        .append("\t\t\t\t\t<scriptUrl>" + URL_VARIABLE + "</scriptUrl>")
        .append("<extensionId>" + EXTENSION_ID_VARIABLE + "</extensionId>\n")
        .append("\t\t\t\t</root>\n")
        .append("\t\t\t</object>\n")

        .append("\t\t</componentClass>\n")
        .append("\t</object>\n")
        .append("</extension>\n")

        .append("<extension id='" + ID_VARIABLE + ".shortcut'>\n")
        .append("\t<extendedPoint>vise.home.shortcuts</extendedPoint>\n")

        .append("\t<object>\n")
        .append("\t\t<name>" + NAME_VARIABLE + "</name>\n")
        .append("\t\t<categoryUid>vsphere.core.controlcenter.legacyCategory</categoryUid>\n")
        .append("\t\t<targetViewUid>" + ID_VARIABLE + "</targetViewUid>\n")
        .append("\t</object>\n").toString());

     //This template is filled at runtime if script plugin contains inventoryView extension.
     xml.put(INVENTORY_VIEW, new StringBuilder()
           .append("<extension id='" + ID_VARIABLE + "'>\n")
           .append("\t<extendedPoint>" + EXTENSION_POINT_VARIABLE + "</extendedPoint>\n")

           .append("\t<object>\n")
           .append("\t\t<name>" + NAME_VARIABLE + "</name>\n")

           .append("\t\t<componentClass className='com.vmware.vsphere.client.views.WebPluginView'>\n")
           .append("\t\t\t<object>\n")
           .append("\t\t\t\t<root>\n")
           .append("\t\t\t\t\t<multiVCsupported>" + MULTI_VC_SUPPORT_VARIABLE + "</multiVCsupported>\n")
           .append("<useContextObject>true</useContextObject>\n")
           .append("\t\t\t\t\t<scriptUrl>" + URL_VARIABLE + "</scriptUrl>")
           .append("<extensionId>" + EXTENSION_ID_VARIABLE + "</extensionId>\n")

           .append("\t\t\t\t</root>\n")
           .append("\t\t\t</object>\n")

           .append("\t\t</componentClass>\n")
           .append("\t</object>\n")
           .toString());

     //This template is filled at runtime to create the plugin package file.
     xml.put(PLUGIN_PACKAGE,
           "<?xml version='1.0'?>" +
           "<pluginPackage id='" + ID_VARIABLE + "'" +
           " version='" + VERSION_VARIABLE + "'" +
           " name='" + NAME_VARIABLE + "'" +
           " description='" + DESCRIPTION_VARIABLE + "'" +
           " vendor='" + VENDOR_VARIABLE + "'>\n" +
           "\t<dependencies>\n" +
           "\t\t<pluginPackage id='com.vmware.vsphere.client' version='5.1.0'/>\n" +
           "\t</dependencies>\n" +
        "</pluginPackage>");

     // A complete extension including its closing tag. processMetaData returns early for main
     // menus, so nothing is appended after it.
     xml.put(MAIN_MENUS,
           "<extension id='" + ID_VARIABLE + "'>" +
           "<extendedPoint>vsphere.core.toolbarUserMenu.actions</extendedPoint>" +
           "<object>" +
           "<actions>" +
           "<com.vmware.actionsfw.ActionSpec>" +
           "<uid>" + UID_VARIABLE + "</uid>" +
           "<label>" + LABEL_VARIABLE + "</label>" +
           "<category>vsphere.core.scriptPlugins</category>" +
           "<delegate><className>com.vmware.vsphere.client.commands." +
           "ScriptPluginActionDelegate</className>" +
           "<object><root>" +
           "<scriptUrl>" + URL_VARIABLE + "</scriptUrl>" +
           "<useContextObject>false</useContextObject>" +
           "<display>" + DISPLAY_VARIABLE + "</display>" +
           "</root></object></delegate>" +
           "</com.vmware.actionsfw.ActionSpec>" +
           "</actions>" +
           "</object>" +
           "</extension>"
        );

     // Fragment placed inside a metadata element. It limits the extension to folders whose
     // childType contains the filled-in type, for example VirtualMachine for VirtualMachineFolder.
     xml.put(FOLDER,
        "<objectType>Folder</objectType>" +
        "<propertyConditions>" +
        "<com.vmware.data.query.CompositeConstraint><nestedConstraints>" +
        "<com.vmware.data.query.PropertyConstraint>" +
        "<propertyName>childType</propertyName>" +
        "<comparator>CONTAINS</comparator>" +
        "<comparableValue><String>" + FOLDER_TYPE_VARIABLE + "</String></comparableValue>" +
        "</com.vmware.data.query.PropertyConstraint>" +
        "</nestedConstraints>" +
        "<conjoiner>AND</conjoiner>" +
        "</com.vmware.data.query.CompositeConstraint>" +
        "</propertyConditions>");

     // Extension points mapping:
     // legacy script plugin extension point  -->  vSphere Web Client extension point
     extensionPtByLegacyExtensionPt.put("InventoryView.HostSystem", "vsphere.core.host.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.Cluster", "vsphere.core.cluster.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.Datacenter", "vsphere.core.datacenter.legacyViews");
     // All the folder variants map to one folder extension point; the folder kind itself is told
     // apart later by the folder constraint in metadata.
     extensionPtByLegacyExtensionPt.put("InventoryView.DatacenterFolder", "vsphere.core.folder.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.Datastore", "vsphere.core.datastore.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.DatastoreFolder", "vsphere.core.folder.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.DistributedVirtualSwitch", "vsphere.core.dvs.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.Host", "vsphere.core.host.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.ComputeResourceFolder", "vsphere.core.folder.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.Network", "vsphere.core.network.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.NetworkFolder", "vsphere.core.folder.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.ResourcePool", "vsphere.core.rp.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.Template", "vsphere.core.template.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.VirtualMachine", "vsphere.core.vm.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.VirtualMachineFolder", "vsphere.core.folder.legacyViews");
     extensionPtByLegacyExtensionPt.put("InventoryView.VirtualApp", "vsphere.core.vApp.legacyViews");

     //Map legacy XML objectTypes to new ones.
     objectTypeByLegacyObjectType.put("Cluster", "ClusterComputeResource");
     objectTypeByLegacyObjectType.put("Host", "HostSystem");
     // The value is a comma-joined pair and is written as a single objectType string.
     objectTypeByLegacyObjectType.put("DistributedVirtualSwitch",
        "DistributedVirtualSwitch,VmwareDistributedVirtualSwitch");

     // Only these five tokens trigger the folder constraint; every other type gets a plain
     // objectType element.
     folderType.put("VirtualMachineFolder", "VirtualMachine");
     folderType.put("DatacenterFolder", "Datacenter");
     folderType.put("NetworkFolder", "Network");
     folderType.put("HostFolder", "ComputeResource");
     folderType.put("DatastoreFolder", "Datastore");
  }

  /**
   * Parses the given XML document and gets its node by tag name.
   * @param doc - The XML document
   * @param tagName - the tag name
   * @return string value
   */
  private String getNodeFromDoc(Document doc, String tagName) {
     // Searches the whole document, so the first matching element anywhere wins, whatever its
     // parent.
     NodeList nodeList = doc.getElementsByTagName(tagName);

     if (nodeList == null || nodeList.getLength() == 0) {
        return null;
     }

     Node n = nodeList.item(0);
     // Returns the value of the element's first child, normally its text; the element is expected
     // to have at least one child node.
     return ((Element)(n)).getChildNodes().item(0).getNodeValue();
  }

   /**
    * Writes pluginFile and pluginPackageFile from doc. The document must contain a
    * scriptConfiguration element with a version attribute; extensions are read from its direct
    * children only, and nested ones are reached through recursion. Exceptions from I/O or from
    * malformed input reach the caller after both writers are closed.
    */
   public void processXml(Document doc,
                          VcService vcService,
                          File pluginFile,
                          File pluginPackageFile,
                          ScriptPluginService scriptPluginService,
                          String scriptPluginUrl) throws Exception {
      _scriptPluginService = scriptPluginService;
      // Opened before the try so that the finally block can close it in every case; if opening the
      // package file fails, this writer is still closed.
      _plugin = new FileWriter(pluginFile);
      try {
         _pluginPackageFile = new FileWriter(pluginPackageFile);
         _vcService = vcService;
         // Clears groups left from an earlier run on this instance; _actionSetInfos is emptied by
         // addActionSets instead.
         inventoryMenus.clear();

         // Merges adjacent text nodes, so reading the first child of an element yields its whole
         // text.
         doc.getDocumentElement().normalize();

         NodeList nodesCollection = doc.getElementsByTagName(SCRIPT_CONFIGURATION_NODE);
         // Only the first scriptConfiguration element is used.
         Element scriptConfigElement = (Element)nodesCollection.item(0);
         NodeList scriptPluginNodes = nodesCollection.item(0).getChildNodes();

         String key = getNodeFromDoc(doc, KEY_NODE);
         String description = getNodeFromDoc(doc, DESCRIPTION_NODE);
         String multiVCsupported = getNodeFromDoc(doc, MULTI_VC_SUPPORTED_NODE);
         // A descriptor without multiVCsupported is treated as false; home views write this value.
         if (multiVCsupported == null) {
            multiVCsupported = "false";
         }
         // The package file is written and closed before any extension is handled, so its content
         // does not depend on the extensions.
         createPluginPackageFile(
               key,
               scriptConfigElement.getAttributeNode(VERSION_NODE).getNodeValue(),
               description,
               doc);

         _plugin.write("<?xml version='1.0'?>");
         // The key becomes the plugin id and the base of generated ids such as key.1.0.
         _plugin.write("<plugin id='" + escapeXml(key) + "'>");

         for (int index = 0; index < scriptPluginNodes.getLength(); index++) {
            Node extensionNode = scriptPluginNodes.item(index);
            // Text, comment and other non-element children are skipped, as are elements with any
            // other name.
            if (extensionNode.getNodeType() == Node.ELEMENT_NODE &&
                  extensionNode.getNodeName().equals(EXTENSION_NODE)) {
               Element currentElement = (Element) extensionNode;
               // Every extension needs a parent attribute; without one, getAttributeNode returns
               // null.
               String parentAttribute = currentElement.getAttributeNode(PARENT_ATTRIBUTE).getNodeValue();
               if (currentElement.hasAttribute(TREE_STYLE_ATTRIBUTE)) {
                  _logger.warn("treeStyle attribute ignored in extension point: " + parentAttribute +
                        ", found in script plugin: " + scriptPluginUrl);
               }

               // For example, InventoryView.VirtualMachine gives the extension point InventoryView
               // and the type VirtualMachine, and InventoryMenus.Cluster gives
               // ClusterComputeResource after conversion. A parent without a dot, such as HomeView
               // alone, falls to the invalid branch, and tokens after the second are ignored.
               String tokens[] = parentAttribute.split("\\.");
               if (tokens.length > 1) {
                  String extensionPoint = parentAttribute.split("\\.")[0];

                  String vSphereType = convertToLegacyType(parentAttribute.split("\\.")[1]);

                  // getElementsByTagName searches all descendants, so for a menu with nested
                  // extensions this is the first url anywhere below it; the extension is expected
                  // to contain one.
                  Element element = (Element)(currentElement.getElementsByTagName(URL_NODE).item(0));
                  String url = getNodeValue(currentElement, URL_NODE);
                  String display = BROWSER_DISPLAY;
                  if (element.hasAttribute(DISPLAY_ATTRIBUTE)) {
                     display = element.getAttributeNode(DISPLAY_ATTRIBUTE).getNodeValue();
                  }

                  // Inventory menus are only recorded here and are written later by
                  // processInventoryMenus, once all extensions are known.
                  if(extensionPoint.equals(INVENTORY_MENUS)){
                     addToInventoryMenusList(key, index, description, currentElement, extensionNode,
                           vSphereType, display);
                  } else if (extensionPoint.equals(TOOLBARS)) {
                     _logger.warn("The toolbar extension found in script plugin " +
                           scriptPluginUrl + " is not supported in vSphere Web Client!");
                     // continue skips processMetaData, so nothing at all is written for toolbars.
                     continue;
                  } else if(extensionPoint.equals(HOME_VIEW)) {
                     processHomeView(key, index, currentElement, url, multiVCsupported);
                  } else if (extensionPoint.equals(MAIN_MENUS)) {
                     // The escaped type serves both as the starting label path and as the fallback
                     // prefix for labels longer than 60 characters.
                     processMainMenu(key, index, escapeXml(vSphereType), currentElement,
                           extensionNode, escapeXml(vSphereType), true);
                  } else if(extensionPoint.equals(INVENTORY_VIEW)) {
                     processInventoryView(url, index, key, currentElement, multiVCsupported);
                  } else {
                     //Invalid Extension
                     logInvalidExtension(parentAttribute, scriptPluginUrl);
                     // continue skips metadata, so nothing is written for an unknown extension
                     // point.
                     continue;
                  }
                  //ActionSets are created and processed in the method processInventoryMenus.
                  if (!extensionPoint.equals(INVENTORY_MENUS)) {
                     // Appends metadata and, for home and inventory views, closes the extension
                     // their templates left open; for main menus it writes nothing.
                     processMetaData(extensionNode.getChildNodes(), extensionPoint,
                           vSphereType, currentElement);
                  }
               } else {
                  //Invalid Extension
                  logInvalidExtension(parentAttribute, scriptPluginUrl);
               }
            }
         }
         //Create inventory menus after all extensions have been processed.
         processInventoryMenus(key, description);
         // Appended after the inventory menus and their action sets, so the closing tag ends the
         // file.
         _plugin.append("</plugin>");
      } finally {
         if (_pluginPackageFile != null) {
            _pluginPackageFile.close();
         }
         _plugin.close();
      }

      // Runs only when no exception left the try block, since it follows the finally block; after
      // a failure the counter keeps its value on this instance.
      _uniqueIdentifier = 0;
   }

   /**
    * Logs the parent attribute together with the supported extension point names; callers then
    * skip the extension.
    */
   private void logInvalidExtension(String parent, String scriptPluginUrl) {
      _logger.error("Parent attribute '" + parent +
            "' in script plugin " + scriptPluginUrl +
            " is not supported by vSphere Web Client!\n" +
            "The supported extension points are: " + HOME_VIEW + ", " +
            MAIN_MENUS + ", " + INVENTORY_MENUS + " and " + INVENTORY_VIEW + ".<object> " +
            "where <object> is Cluster, Host, VirtualMachine, etc.\n" +
            "See the vSphere Client 4.1 Script Plugins documentation at" +
            " https://docs.example/support/developer/vc-sdk/vcplugin/vSphere_Plugin_4_1_Technote.pdf" );
   }

   /**
    * Creates action sets based on the action sets that are created
    * from extensions defined inside of InventoryMenus
    * extension point.
    * @throws IOException
    */
   private void addActionSets(Node node, String vSphereType, Element element,
         String extensionPoint, String key, String display) throws IOException {
      // Each call writes every collected entry and then clears the list. When
      // processInventoryMenus calls this once per menu of an object type, the first call writes
      // the action sets of all those menus and the later calls write nothing.
      ActionSetInfo actionSet = null;
      //The menu will contain 0-* ActionSpecs
      for (int i = 0; i < _actionSetInfos.size(); i++) {
         _uniqueIdentifier++;

         // Each action set gets its own extension, for example k.7.0.actionSets when the counter
         // reaches 7.
         _plugin.append("<extension id='" +
               escapeXml(key) + "." + _uniqueIdentifier + "." + "actionSets'>");
         _plugin.append("<extendedPoint>vise.actions.sets</extendedPoint>");
         _plugin.append("<object><actions>");

         actionSet = _actionSetInfos.get(i);

         // The action uid equals the uid that processNestedMenus wrote for the matching menu item,
         // which links the item to this action.
         createActionSet(actionSet.uid, actionSet.url, actionSet.label, actionSet.display, "true");

         _plugin.append("</actions></object>");

         // Metadata comes from the leaf extension's own children and attributes, so privilege and
         // custom attribute apply per action, while the object type is the group's. With
         // INVENTORY_MENUS, processMetaData always writes a metadata element and leaves closing
         // the extension to the line below.
         processMetaData(actionSet.node.getChildNodes(), extensionPoint, vSphereType, actionSet.element);

         _plugin.append("</extension>");
      }
      // Emptying the list here keeps entries from one object type group out of the next.
      _actionSetInfos.clear();
   }

   /**
    * Fills the package template from the document's first vendor and name elements, falls back to
    * the key when no name is found or the name is empty, and writes the result in one piece.
    */
   private void createPluginPackageFile(String key, String version,
         String description, Document doc) throws IOException {
      String vendor = "";
      String name = "";
      // Each lookup searches the whole document, so a vendor or name element inside an extension
      // is used if it comes first in document order.
      if (getNodeFromDoc(doc, VENDOR_NODE) != null) {
         vendor = getNodeFromDoc(doc, VENDOR_NODE);
      }
      if (getNodeFromDoc(doc, NAME_NODE) != null) {
         name = getNodeFromDoc(doc, NAME_NODE);
      }
      if (name == null || name.length() == 0) {
         name = key;
      }
      String str = convertXml(PLUGIN_PACKAGE);
      str = replace(str, ID_VARIABLE, escapeXml(key));
      str = replace(str, VERSION_VARIABLE, escapeXml(version));
      // A missing description gives null from escapeXml, and replace then leaves the $description
      // placeholder in the output.
      str = replace(str, DESCRIPTION_VARIABLE, escapeXml(description));
      str = replace(str, VENDOR_VARIABLE, escapeXml(vendor));
      str = replace(str, NAME_VARIABLE, escapeXml(name));
      _pluginPackageFile.write(str);
      // Closing here flushes the file before any extension is processed.
      _pluginPackageFile.close();
   }

   /**
    * Fills the inventory view template. The URL goes through ScriptPluginUtil.generateUrl with the
    * service, the id and extensionId are the same key.counter value, and the extension point comes
    * from the full parent attribute. The extension is left open for processMetaData to close.
    */
   private void processInventoryView(String url, int index, String key,
         Element element, String multiVCsupport) throws IOException {
      ScriptPluginUtil scriptPluginUtil = new ScriptPluginUtil();
      // The view name is the first title in document order, not the English one preferred for home
      // views.
      String title = getNodeValue(element, TITLE_NODE);
      //Set url
      String str = convertXml(INVENTORY_VIEW);
      String computedUrl = scriptPluginUtil.generateUrl(url, _vcService);
      str = replace(str, URL_VARIABLE, escapeXml(computedUrl));

      //Set id and name
      _uniqueIdentifier++;
      String id = createUniqueKey(null, _uniqueIdentifier, key);
      str = replace(str, ID_VARIABLE, escapeXml(id));
      str = replace(str, EXTENSION_ID_VARIABLE, escapeXml(id));
      str = replace(str, NAME_VARIABLE, escapeXml(title));
      str = replace(str, MULTI_VC_SUPPORT_VARIABLE, "true");
      //Choose extension point
      str = replace(str, EXTENSION_POINT_VARIABLE, convertExtensionPoint(
         element.getAttributeNode(PARENT_ATTRIBUTE).getNodeValue()));
      // Stores the generated URL, not the raw descriptor URL, under this view's id.
      createExtensionToUrlMap(id, computedUrl);

      _plugin.append(str);
   }

   /**
    * Fills the home view template the same way as inventory views, but the name prefers an English
    * title and multiVCsupported comes from the descriptor.
    */
   private void processHomeView(String key, int index, Element element,
         String url, String multiVCsupport) throws IOException {
      Element currentElement = element;
      ScriptPluginUtil scriptPluginUtil = new ScriptPluginUtil();
      String name = getEnglishTitle(currentElement);
      //Append HomeView and compute URL
      String str = convertXml(HOME_VIEW);

      //Set id
      _uniqueIdentifier++;
      // This id serves as the view id and as the extension id inside the view; with .shortcut
      // appended it is the shortcut's id, and the shortcut targets the plain id.
      String id = createUniqueKey(null, _uniqueIdentifier, key);
      str = replace(str, ID_VARIABLE, escapeXml(id));
      str = replace(str, EXTENSION_ID_VARIABLE, escapeXml(id));
      str = replace(str, NAME_VARIABLE, escapeXml(name));
      str = replace(str, MULTI_VC_SUPPORT_VARIABLE, escapeXml(multiVCsupport));

      String computedUrl = scriptPluginUtil.generateUrl(url, _vcService);
      str = replace(str, URL_VARIABLE, escapeXml(computedUrl));

      createExtensionToUrlMap(id, computedUrl);

      _plugin.append(str);
   }

   /**
    * Adds object type, custom attribute and privilege to metadata.
    * @throws IOException
    */
   private void processMetaData(NodeList extensionChildNodes, String extensionPoint,
         String vSphereType, Element element) throws IOException {
      // Metadata is skipped only when there are no child nodes and no privilege, and never for an
      // inventory menu, which always needs its object type.
      if ((extensionChildNodes == null || extensionChildNodes.getLength() == 0) &&
            (element.getAttributeNode(PRIVILEGE_ATTRIBUTE) == null) &&
            !extensionPoint.equals(INVENTORY_MENUS)) {
         return;
      }

      // Main menu templates are complete extensions without metadata; toolbars never reach this
      // point because processXml continues past them.
      if (extensionPoint.equals(TOOLBARS) || extensionPoint.equals(MAIN_MENUS)) {
         return;
      }

      _plugin.append("<metadata>");

      // Folder types get the childType constraint instead of a plain objectType; for example,
      // DatastoreFolder yields a constraint on Datastore.
      if (folderType.containsKey(vSphereType)) {
         String temp = convertXml(FOLDER);
         temp = replace(temp, FOLDER_TYPE_VARIABLE, getFolderType(vSphereType));
         _plugin.append(temp);
      }
      // Only inventory menus write an objectType element here; views are placed by their
      // type-specific extension point instead.
      if (extensionPoint.equals(INVENTORY_MENUS)) {
         if (!folderType.containsKey(vSphereType)) {
            _plugin.append("<objectType>" + escapeXml(vSphereType) + "</objectType>");
         }
      }

      if (extensionChildNodes != null) {
         for (int j = 0; j < extensionChildNodes.getLength(); j++) {
            // Only the first customAttribute child is used, because of the break below. Its name
            // attribute becomes the key, and the text of the first customAttribute under element
            // becomes the value.
            if (extensionChildNodes.item(j).getNodeName().equals(CUSTOM_ATTRIBUTE)) {
               String value = getNodeValue(element, CUSTOM_ATTRIBUTE);
               String attrKey = extensionChildNodes.item(j).getNodeName();
               String attrValue = ((Element)(extensionChildNodes.item(j))).
                  getAttributeNode(NAME_NODE).getNodeValue();
               _plugin.append(getCustomAttributeMetadata(attrKey, attrValue, value));
               break;
            }
         }
      }

      // The privilege attribute is copied as written, escaped.
      if (element.getAttributeNode(PRIVILEGE_ATTRIBUTE) != null) {
         _plugin.append("<privilege>" + escapeXml(element.getAttributeNode(
            PRIVILEGE_ATTRIBUTE).getNodeValue()) + "</privilege>");
      }

      _plugin.append("</metadata>");
      // Home and inventory view templates end with the extension still open; inventory menus close
      // theirs in addActionSets.
      if (extensionPoint.equals(HOME_VIEW) || extensionPoint.equals(INVENTORY_VIEW)) {
         _plugin.append("</extension>");
      }
   }

   /**
    * Iterates through all children elements of InventoryMenus extension
    * and create inventory menu extensions.
    * @throws IOException
    */
   private void processInventoryMenus(String key, String description)
         throws IOException {
      // index numbers the object type groups in iteration order. HashMap order is not fixed, so
      // which type gets which index can differ between runs.
      int index = 0;
      for (Map.Entry<String, ArrayList<InventoryMenuInfo>> entry :inventoryMenus.entrySet()) {
         String objectType = entry.getKey();
         ArrayList<InventoryMenuInfo> menusForObjectType = entry.getValue();

         // One solution menu extension per object type. With key k and counter 3 the id is k.3.0,
         // and the uid ends in inventoryMenus.k.0 for the first group.
         _uniqueIdentifier++;
         String id = createUniqueKey(null, _uniqueIdentifier, key);

         _plugin.append("<extension id='" + escapeXml(id) + "'>\n");
         _plugin.append("<extendedPoint>"
            + SOLUTION_MENUS_EXTENSION_POINT + "</extendedPoint>\n");

         // The plugin description labels the top-level menu of every group.
         _plugin.append("<object><label>" + escapeXml(description) + "</label>\n");
         _plugin.append("<uid>" + INVENTORY_MENUS_ID + "." + escapeXml(key) + "." + index + "</uid>"
            + "<children><Array>\n");//index adds a unique string to the key.

         for (int j = 0; j < menusForObjectType.size(); j++) {
            // Each menu's uid is a fixed prefix, then the title without spaces, then the counter;
            // a title My Tool at counter 5 gives a uid ending in MyTool5.0.
            String label = getEnglishTitle(menusForObjectType.get(j).element);
            _uniqueIdentifier++;
            // Writes the menu item tree and queues an ActionSetInfo in _actionSetInfos for each
            // leaf.
            processNestedMenus(
               "com.vmware.plugins." + label.replaceAll(" ", "") + _uniqueIdentifier,
               label,
               menusForObjectType.get(j).node);
         }
         _plugin.append("</Array></children>\n");
         _plugin.append("</object>\n");

         _plugin.append("<metadata>");
         // Same rule as processMetaData: folder types get the childType constraint, and every
         // other type gets an objectType element.
         if (folderType.containsKey(objectType)) {
            String temp = convertXml(FOLDER);
            temp = replace(temp, FOLDER_TYPE_VARIABLE, getFolderType(objectType));
            _plugin.append(temp);
         }
         if (!folderType.containsKey(objectType)) {
            _plugin.append("<objectType>" + escapeXml(objectType) + "</objectType>");
         }
         _plugin.append("</metadata>");

         // The menu extension is closed before the action sets, which are written as separate
         // sibling extensions.
         _plugin.append("</extension>");

         for (int j = 0; j < menusForObjectType.size(); j++) {
            addActionSets(menusForObjectType.get(j).node,
               objectType, menusForObjectType.get(j).element,
               INVENTORY_MENUS, menusForObjectType.get(j).key,
               menusForObjectType.get(j).display);
         }
         index++;
      }
   }

   /**
    * Appends to the group for vSphereType and creates the group on first use, so menus keep their
    * descriptor order within a type.
    */
   private void addToInventoryMenusList(String key, int index, String description,
         Element element, Node node, String vSphereType, String display) throws IOException {
      InventoryMenuInfo menuInfo = new InventoryMenuInfo();
      menuInfo.element = element;
      menuInfo.key = key;
      menuInfo.node = node;
      menuInfo.display = display;

      if (inventoryMenus.containsKey(vSphereType)) {
         inventoryMenus.get(vSphereType).add(menuInfo);
      } else {
         ArrayList<InventoryMenuInfo> menu =  new ArrayList<InventoryMenuInfo>();
         menu.add(menuInfo);
         inventoryMenus.put(vSphereType, menu);
      }
   }

   /**
    * Returns an id as follows: [prefix.]id.counter
    * @param prefix - an optional prefix.
    * @param counter
    * @return String
    */
   private String createUniqueKey(String prefix, double counter, String id) {
      // Because counter is a double, its text ends in .0: prefix p, id k and counter 2 give
      // p.k.2.0, and with no prefix the result is k.2.0.
      return prefix != null ? prefix + "." + id + "." + counter :
         id + "." + counter;
   }

   private String getNodeValue(Element element, String tagName) {
      // Searches all descendants in document order, so for an element with nested extensions the
      // first match may belong to a nested one.
      NodeList elements = element.getElementsByTagName(tagName);

      if (elements == null || elements.getLength() == 0) {
         return null;
      }

      Node name = elements.item(0);
      // Returns the value of the first child, normally the element's text.
      return ((Element)(name)).getChildNodes().item(0).getNodeValue();
   }

   /**
    * Queries for title node.
    * Gets english title if present.
    * First title node is returned by default.
    * @param element
    * @return title
    */
   private String getEnglishTitle(Element element) {
      // Descendants are searched too, so the titles of nested extensions are candidates, and an
      // English title in a nested extension wins over a non-English title of the element itself.
      NodeList elements = element.getElementsByTagName(TITLE_NODE);

      //Check for empty nodelist
      if (elements == null || elements.getLength() == 0) {
         return null;
      }

      // Kept for the fallback: the first child of the first title found.
      NodeList titlesList = ((Element)(elements.item(0))).getChildNodes();
      for (int y = 0; y < elements.getLength(); y++) {
         Element currentTitle = (Element)(elements.item(y));
         if (currentTitle.hasAttribute(LOCALE_ATTRIBUTE) &&
               currentTitle.getAttributeNode(LOCALE_ATTRIBUTE).getNodeValue().equals("en")){
            return currentTitle.getChildNodes().item(0).getNodeValue();
         }
      }

      return titlesList.item(0).getNodeValue();
   }

   /**
    * Appends one ActionSpec with every value escaped; the delegate object carries the script URL,
    * the display mode and the useContextObject flag as element text.
    */
   private void createActionSet(String uid, String processedUrl, String title,
         String display, String useContextObject) throws IOException {
      _plugin.append("<com.vmware.actionsfw.ActionSpec>");
      _plugin.append("<uid>" + escapeXml(uid) + "</uid>\n");
      _plugin.append("<label>" + escapeXml(title) + "</label>");
      _plugin.append("<delegate><className>com.vmware.vsphere.client.commands." +
           "ScriptPluginActionDelegate</className>" +
           "<object><root><scriptUrl>");
      _plugin.append(escapeXml(processedUrl));
      _plugin.append("</scriptUrl><useContextObject>");
      _plugin.append(escapeXml(useContextObject));
      _plugin.append("</useContextObject><display>");
      _plugin.append(escapeXml(display));
      _plugin.append("</display>");
      _plugin.append("</root></object>");
      _plugin.append("</delegate>");
      _plugin.append("</com.vmware.actionsfw.ActionSpec>");
   }

   /**
    * Processes main menu extension node and all of its children.
    * @param key
    * @param index
    * @param vSphereType
    * @param currentElement
    * @param childNode
    * @param parentLabel
    * @param firstIteration
    * @throws IOException
    */
   private void processMainMenu(String key,
         int index, String vSphereType, Element currentElement,
         Node childNode, String parentLabel, boolean firstIteration) throws IOException {

      // The first pass only decides whether this node has nested extensions. A node that has any
      // is treated as a submenu and produces no action of its own.
      boolean hasExtension = false;
      NodeList extensionChildNodes = childNode.getChildNodes();

      //Look for children of type extension under main menu element
      outer:
         for (int j = 0; j < extensionChildNodes.getLength(); j++){
            if (extensionChildNodes.item(j).getNodeName().equals(EXTENSION_NODE)) {
               hasExtension = true;
               break outer;
            }
         }

      // For a submenu, recurses into each nested extension and adds that extension's title to the
      // label path, e.g. Tools &gt; Reports. The child gets firstIteration false because its title
      // is already in the path.
      if(hasExtension) {

         for (int j = 0; j < extensionChildNodes.getLength(); j++){
            if (extensionChildNodes.item(j).getNodeName().equals(EXTENSION_NODE)) {
               Element element = (Element)(extensionChildNodes.item(j));
               String label = getEnglishTitle(element);
               processMainMenu(key, j, vSphereType + " &gt; " + escapeXml(label),
                     element, extensionChildNodes.item(j), parentLabel, false);
            }
         }
      } else {
         //Create unique id, get url
         Element element = (Element)(currentElement.getElementsByTagName(URL_NODE).item(0));
         // For a leaf, the first url descendant of currentElement supplies the display mode, which
         // defaults to browser.
         String display = "browser";
         if (element.hasAttribute(DISPLAY_ATTRIBUTE)) {
            display = element.getAttributeNode(DISPLAY_ATTRIBUTE).getNodeValue();
         }
         // The raw descriptor URL is used here, while views pass theirs through generateUrl.
         String url = getNodeValue(currentElement, URL_NODE);
         String mainMenuTemp = xml.get(MAIN_MENUS);
         _uniqueIdentifier++;
         // The extension id and the action uid share the key and counter but differ in prefix.
         mainMenuTemp = replace(mainMenuTemp, ID_VARIABLE,
               escapeXml(createUniqueKey("com.vmware.plugin.mainMenus", _uniqueIdentifier, key)));
         // The uid is built from the shared counter, e.g.
         // "com.vmware.plugin.mainMenu.actions.k.2.0" when the counter is 2.
         mainMenuTemp = replace(mainMenuTemp, UID_VARIABLE,
               escapeXml(createUniqueKey("com.vmware.plugin.mainMenu.actions", _uniqueIdentifier, key)));
         String label = getEnglishTitle(currentElement);

         // The URL is stored under the extension id, not under the action uid.
         createExtensionToUrlMap(createUniqueKey("com.vmware.plugin.mainMenus", _uniqueIdentifier, key), url);

         // No parent call has added a top-level leaf's title, so it is appended here: type Tools
         // and title Run give Tools &gt; Run.
         if (firstIteration) {
            vSphereType += " &gt; " + escapeXml(label);
         }

         //Set character limit if caption is greater than 60 characters.
         if (vSphereType.length() > 60) {
            // The length counts entities, so each &gt; counts as four characters. Past 60, the
            // middle levels are dropped and only the top-level type and the leaf title remain,
            // e.g. Tools &gt; Run.
            vSphereType = parentLabel + " &gt; " + escapeXml(label);
         }

         // The label is not escaped here because its parts were escaped when the path was built.
         // The " &gt; " separators are already entities and would be double-encoded by another
         // pass.
         mainMenuTemp = replace(mainMenuTemp, LABEL_VARIABLE, vSphereType);
         // URL and display are escaped here because they come straight from the descriptor.
         mainMenuTemp = replace(mainMenuTemp, URL_VARIABLE, escapeXml(url));
         mainMenuTemp = replace(mainMenuTemp, DISPLAY_VARIABLE, escapeXml(display));

         _plugin.append(mainMenuTemp);
      }
   }

   /**
    * Writes one ActionMenuItemSpec for parentNode: a submenu with children when it has nested
    * extensions, otherwise an action item. Action items are also queued in _actionSetInfos, and
    * addActionSets writes them as separate extensions after the menu extension is closed.
    */
   private void processNestedMenus(String key, String title, Node parentNode)
   throws IOException {
      boolean hasExtension = false;
      NodeList extensionChildNodes = parentNode.getChildNodes();

      _plugin.append("<com.vmware.actionsfw.ActionMenuItemSpec>");

      //Look for children of type extension under the menu element
      outer:
         for (int j = 0; j < extensionChildNodes.getLength(); j++){
            // Text nodes are named #text, so only element children named extension match.
            if (extensionChildNodes.item(j).getNodeName().equals(EXTENSION_NODE)) {
               hasExtension = true;
               break outer;
            }
         }

      if(hasExtension) {
         _plugin.append("<label>" + escapeXml(title) + "</label>\n");
         _plugin.append("<uid>" + escapeXml(key) + "</uid>\n");
         _plugin.append("<children><Array>\n");
         for (int j = 0; j < extensionChildNodes.getLength(); j++){
            if (extensionChildNodes.item(j).getNodeName().equals(EXTENSION_NODE)) {
               Element element = (Element)(extensionChildNodes.item(j));
               String label = getEnglishTitle(element);
               // Each child takes a fresh counter value, so children with the same title still get
               // distinct uids.
               _uniqueIdentifier++;
               processNestedMenus(
                  "com.vmware.plugins." + label.replaceAll(" ", "") + _uniqueIdentifier,
                  label, extensionChildNodes.item(j));
            }
         }
         _plugin.append("</Array></children>");
      } else {
         _plugin.append("<type>action</type>\n");
         _plugin.append("<label>" + escapeXml(title) + "</label>\n");
         _plugin.append("<uid>" + escapeXml(key) + "</uid>\n");
         Element element = (Element)parentNode;
         // The raw descriptor URL, unprocessed, becomes the action's script URL.
         String url = getNodeValue(element, URL_NODE);
         //Default display
         Element scriptUrlNode = (Element)(element.getElementsByTagName(URL_NODE).item(0));
         String display = "browser";
         if (scriptUrlNode.hasAttribute(DISPLAY_ATTRIBUTE)) {
            display = scriptUrlNode.getAttributeNode(DISPLAY_ATTRIBUTE).getNodeValue();
         }

         // Stored under the menu item uid, which is also the action uid.
         createExtensionToUrlMap(key, url);
         ActionSetInfo actionSetInfo = new ActionSetInfo();
         // A uid equal to key ties the action set written later to this menu item.
         actionSetInfo.uid = key;
         actionSetInfo.url = url;
         actionSetInfo.display = display;
         actionSetInfo.label = title;
         actionSetInfo.node = parentNode;
         actionSetInfo.element = element;
         _actionSetInfos.add(actionSetInfo);
      }
      _plugin.append("</com.vmware.actionsfw.ActionMenuItemSpec>");
   }

   /**
    * Returns a new string {@param input} with all occurrences of string
    * {@param target} replaced with {@param replacement}.
    *
    * @param input
    *           String to transform.
    * @param target
    *           String to search for in input string.
    * @param replacement
    *           String to replace all occurrences of input in input string.
    *
    * @return A new String with target replaced with replacement.
    */
   private String replace(
         String input,
         String target,
         String replacement) {
      // Returns input unchanged when any argument is null, so a missing value leaves its $
      // placeholder in the text.
      String result = "";
      if (input != null &&
            target != null &&
            replacement != null) {

         result = input.replace(target, replacement);
      }
      return (result != null && result != "") ? result : input;
   }

   /**
    * Returns converted XML.
    * @param key template key
    * @return template
    */
   private String convertXml(String key) {
      return xml.get(key);
   }

   /**
    * Returns the new vSphere Client extensionPoint of
    * given legacy extensionPoint.
    * @param parent
    * @return new extensionPoint
    */
   private String convertExtensionPoint(String parent) {
      // Expects the full parent attribute. An unlisted one returns null, and replace then leaves
      // $extensionPoint in place.
      return extensionPtByLegacyExtensionPt.get(parent);
   }

   /**
    * Converts legacy objectType to objectType used by the vSphere Web Client.
    * @param type
    */
   private String convertToLegacyType(String type) {
      // Maps legacy type tokens to their current names, e.g. Cluster to ClusterComputeResource;
      // unknown tokens are returned as given.
      String legacyType = objectTypeByLegacyObjectType.get(type);
      return legacyType != null ? legacyType : type;
   }

   /**
    * Returns the child type of the given legacy folder type.
    * @param objectType legacy object type
    */
   private String getFolderType(String objectType) {
      // Returns null for a type that is not a folder type; callers check containsKey first.
      return folderType.get(objectType);
   }

   private void createExtensionToUrlMap(String extensionUID, String url) {
      // The property key is the extension uid followed directly by the service GUID, with no
      // separator, and the value is the URL.
      _scriptPluginService.setProperty(extensionUID + _vcService.getServiceGuid(), url);
   }

   /**
    * Creates customAttribute node.
    * @param attrKey
    * @param attrValue
    * @param value
    */
   private String getCustomAttributeMetadata(String attrKey, String attrValue,
         String value) {
      // The attribute's name becomes the key element and its text becomes the value, both escaped.
      return "<attributeKey>" + escapeXml(attrValue) + "</attributeKey>" +
            "<attributeValue>" + escapeXml(value) + "</attributeValue>";
   }

   /**
    * Encodes the XML special characters of the given text so that it can be
    * written as element content or attribute value.
    * @param value text to encode, may be null
    * @return encoded text, or null if value is null
    */
   private static String escapeXml(String value) {
      if (value == null) {
         return null;
      }
      // Encodes all five predefined entities, so the result can go in content and in the
      // single-quoted attributes the templates use. For example, "a<b & 'c'" becomes "a&lt;b &amp;
      // &apos;c&apos;".
      StringBuilder sb = new StringBuilder(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * One leaf menu item waiting for its action set extension. uid is the menu item's uid, and node
    * and element refer to the same leaf extension, used for its children and for its attributes
    * respectively.
    */
   private static class ActionSetInfo {
      public String uid;
      public String display;
      public String url;
      public String label;
      public Element element;
      public Node node;
   }

   /**
    * One top-level InventoryMenus extension waiting in its object type group; key is the plugin
    * key, used in action set ids.
    */
   private static class InventoryMenuInfo {
      public String key;
      public Element element;
      public Node node;
      public String display;
   }
}
