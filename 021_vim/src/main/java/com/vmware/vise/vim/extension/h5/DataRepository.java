/*
 * Holds static XML templates and a lookup table used when turning script plugin registrations into
 * H5 plugin XML. The static initializer fills both maps once, when the class is first used, so
 * getSchema and getExtensionPoint always see complete data. Templates contain $-prefixed
 * placeholders. Callers such as HomeViewHandler and InventoryMenuHandler substitute these with
 * ScriptPluginUtil.replace and then append the result to the plugin writer. The extension-point
 * table translates a legacy "InventoryView.<type>" name into its H5 view extension point.
 */
package com.vmware.vise.vim.extension.h5;

import java.util.HashMap;
import java.util.Map;

/** 
 * Repository for data and extension points used in transforming the script plugins
 * from their native format to H5C native format
 */
class DataRepository {

   /**
    * Template text keyed by section name: "plugin-package", "HomeView", "InventoryView",
    * "MainMenus" and "Folder". Both maps are plain HashMaps written only in the static initializer
    * and only read afterwards.
    */
   static final Map<String, String> schema = new HashMap<String, String>();

   /* Maps legacy extension point to H5 extension point. */
   static final Map<String, String> extensionPtByLegacyExtensionPt = new HashMap<String, String>();

   static {
      StringBuffer sb = new StringBuffer();
      sb.append("<?xml version='1.0'?>");
      // Package header whose $id, $version, $name, $description and $vendor placeholders are left
      // for the caller to fill in.
      sb.append("<pluginPackage type='html' id='$id' version='$version' name='$name' description='$description' vendor='$vendor'>");
      sb.append("</pluginPackage>");
      schema.put("plugin-package", sb.toString());

      sb = new StringBuffer();
      // HomeView produces two extensions from one template. The first is the global view, whose
      // url is the fixed ScriptPluginView.html page and whose scriptUrl metadata carries the real
      // script address. The second is the home shortcut below.
      sb.append("<extension id=\'$id\'>");
      sb.append("<extendedPoint>vise.global.views</extendedPoint>");
      sb.append("<object>");
      sb.append("    <name>$name</name>");
      sb.append("    <url>resources/ui/views/ScriptPluginView.html</url>");
      sb.append("    <metadata>");
      sb.append("       <entry><key>multiVCsupported</key><value>$multiVCsupported</value></entry>");
      sb.append("       <entry><key>useContextObject</key><value>false</value></entry>");
      sb.append("       <entry><key>scriptUrl</key><value>$url</value></entry>");
      sb.append("       <entry><key>extensionId</key><value>$extensionId</value></entry>");
      sb.append("    </metadata>");
      sb.append("</object>");
      sb.append("</extension>");
      // The shortcut id is derived from the view id, and targetViewUid refers back to the view.
      // For example, if HomeViewHandler fills $id with a key k, the view gets id k and the
      // shortcut gets id k.shortcut targeting k.
      sb.append("<extension id='$id.shortcut'>");
      sb.append("<extendedPoint>vise.home.shortcuts</extendedPoint>");
      sb.append("<object>");
      sb.append("    <name>$name</name>");
      sb.append("    <categoryUid>vsphere.core.controlcenter.htmlCategory</categoryUid>");
      sb.append("    <targetViewUid>$id</targetViewUid>");
      sb.append("    <icon>$icon</icon>");
      sb.append("    <iconSmaller>$smallerIcon</iconSmaller>");
      sb.append("</object>");
      schema.put("HomeView", sb.toString());

      sb = new StringBuffer();
      sb.append("<extension id=\'$id\'>");
      // Unlike HomeView, the extension point itself is a placeholder, so one template serves every
      // inventory object type, and useContextObject is set to true rather than false.
      sb.append("<extendedPoint>$extensionPoint</extendedPoint>");
      sb.append("<object>");
      sb.append("    <name>$name</name>");
      sb.append("    <url>$url</url>");
      sb.append("    <metadata>");
      sb.append("       <entry><key>multiVCsupported</key><value>$multiVCsupported</value></entry>");
      sb.append("       <entry><key>useContextObject</key><value>true</value></entry>");
      sb.append("       <entry><key>scriptUrl</key><value>$url</value></entry>");
      sb.append("       <entry><key>extensionId</key><value>$extensionId</value></entry>");
      sb.append("    </metadata>");
      sb.append("</object>");
      schema.put("InventoryView", sb.toString());

      sb = new StringBuffer();
      // Main-menu template: a single action on the toolbar user menu, handled by a fixed delegate
      // class that receives the script address and the $display value as metadata.
      sb.append("<extension id=\'$id\'>");
      sb.append("<extendedPoint>vsphere.core.toolbarUserMenu.actions</extendedPoint>");
      sb.append("<object>");
      sb.append("    <actions>");
      sb.append("        <com.vmware.actionsfw.ActionSpec>");
      sb.append("            <uid>$uid</uid>");
      sb.append("            <label>$label</label>");
      sb.append("            <viewUrl>$url</viewUrl>");
      sb.append("            <category>vsphere.core.scriptPlugins</category>");
      sb.append("            <delegate>");
      sb.append("<className>com.vmware.vsphere.client.commands.ScriptPluginActionDelegate</className>");
      sb.append("               <object>");
      sb.append("                   <metadata>");
      sb.append("                      <entry><key>scriptUrl</key><value>$url</value></entry>");
      sb.append("                      <entry><key>useContextObject</key><value>false</value></entry>");
      sb.append("                      <entry><key>display</key><value>$display</value></entry>");
      sb.append("                   </metadata>");
      sb.append("               </object>");
      sb.append("            </delegate>");
      sb.append("        </com.vmware.actionsfw.ActionSpec>");
      sb.append("   </actions>");
      sb.append("</object>");
      sb.append("</extension>");
      schema.put("MainMenus", sb.toString());

      // This fragment has no root element and is meant to sit inside an existing metadata element.
      // InventoryMenuHandler fills $folderType and appends it, limiting the extension to Folder
      // objects whose childType contains that value.
      sb = new StringBuffer();
      sb.append("<objectType>Folder</objectType>");
      sb.append("<propertyConditions>");
      sb.append("    <com.vmware.data.query.CompositeConstraint>");
      sb.append("        <nestedConstraints>");
      sb.append("            <com.vmware.data.query.PropertyConstraint>");
      sb.append("                <propertyName>childType</propertyName>");
      sb.append("                <comparator>CONTAINS</comparator>");
      sb.append("                <comparableValue>");
      sb.append("                    <String>$folderType</String>");
      sb.append("                </comparableValue>");
      sb.append("            </com.vmware.data.query.PropertyConstraint>");
      sb.append("       </nestedConstraints>");
      sb.append("      <conjoiner>AND</conjoiner>");
      sb.append("   </com.vmware.data.query.CompositeConstraint>");
      sb.append("</propertyConditions>");
      schema.put("Folder", sb.toString());

      // Populate the mapping for legacy extension point to H5 extension point
      extensionPtByLegacyExtensionPt.put("InventoryView.HostSystem", "vsphere.core.host.scriptPluginViews");
      // Keys are "InventoryView." plus the legacy type name, and several legacy names share one
      // target. HostSystem and Host both map to the host point. The five folder kinds
      // (DatacenterFolder, DatastoreFolder, ComputeResourceFolder, NetworkFolder,
      // VirtualMachineFolder) all map to the folder point.
      extensionPtByLegacyExtensionPt.put("InventoryView.Cluster", "vsphere.core.cluster.scriptPluginViews");
      extensionPtByLegacyExtensionPt
            .put("InventoryView.Datacenter", "vsphere.core.datacenter.scriptPluginViews");
      extensionPtByLegacyExtensionPt
            .put("InventoryView.DatacenterFolder", "vsphere.core.folder.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.Datastore", "vsphere.core.datastore.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.DatastoreFolder",
            "vsphere.core.folder.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.DistributedVirtualSwitch",
            "vsphere.core.dvs.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.Host", "vsphere.core.host.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.ComputeResourceFolder",
            "vsphere.core.folder.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.Network", "vsphere.core.network.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.NetworkFolder",
            "vsphere.core.folder.scriptPluginViews");
      extensionPtByLegacyExtensionPt
            .put("InventoryView.ResourcePool", "vsphere.core.rp.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.Template", "vsphere.core.template.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.VirtualMachine",
            "vsphere.core.vm.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.VirtualMachineFolder",
            "vsphere.core.folder.scriptPluginViews");
      extensionPtByLegacyExtensionPt.put("InventoryView.VirtualApp", "vsphere.core.vApp.scriptPluginViews");
   }

   /**
    * Returns null for any name not registered above. Strings are immutable, so a caller's
    * substitutions produce new strings and never alter the stored template.
    */
   static String getSchema(String type) {
      return schema.get(type);
   }

   /**
    * Expects the full legacy name: "InventoryView.Cluster" gives
    * "vsphere.core.cluster.scriptPluginViews". A bare type such as "Cluster", or any unlisted
    * name, yields null.
    */
   static String getExtensionPoint(String legacyExtensionPt) {
      return extensionPtByLegacyExtensionPt.get(legacyExtensionPt);
   }
}
