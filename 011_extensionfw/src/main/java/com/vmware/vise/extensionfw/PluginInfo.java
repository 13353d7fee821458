package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.i18n.ResourceInfo;

import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Encapsulates basic details about a plug-in. Similar to the Plugin
 * Definition XML in the plugin package specification
 */
public class PluginInfo {
   private String _id;
   private String _type;
   private String _version;
   private IdVersionPair _packageRef;

   private String _contextPath;
   private String _securityPolicyURI;
   private String _moduleURI;
   /**
    * Array fields, the DOM document and the metadata map are stored by reference, not copied.
    */
   private PluginDependency _dependencies[];

   private Document _resourceXml;
   /**
    * Holds a bundle id, as the setter's parameter name shows.
    */
   private String _defaultBundle;

   private String[] _exportedClasses;

   private ResourceInfo _resourceInfo;
   private URL _manifestUrl;
   private Map<String, Object> _metadata;

   /**
    * The unique id of this plugin.
    */
   public String getId() {
      return _id;
   }

   public void setId(String id) {
      this._id = id;
   }

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      this._type = type;
   }

   /**
    * The version of this plugin.
    */
   public String getVersion() {
      return _version;
   }

   public void setVersion(String version) {
      this._version = version;
   }

   /**
    * The reference to the package holding this plug-in.
    */
   public IdVersionPair getPackageRef() {
      return _packageRef;
   }

   public void setPackageRef(IdVersionPair packageRef) {
      this._packageRef = packageRef;
   }

   /**
    * The context path of this plug-in.
    */
   public String getContextPath() {
      return _contextPath;
   }

   public void setContextPath(String contextPath) {
      this._contextPath = contextPath;
   }

   /**
    * Reference to the JavaScript Loader module for this plug-in.
    */
   public String getModuleURI() {
      return _moduleURI;
   }

   public void setModuleURI(String moduleURI) {
      this._moduleURI = moduleURI;
   }

   /**
    *
    * @return An array of all plugin dependenceis for this plugin
    */
   public PluginDependency[] getDependencies() {
      return _dependencies;
   }

   public void setDependencies(PluginDependency[] dependencies) {
      this._dependencies = dependencies;
   }

   /**
    * The URI of the security policy file that should apply for this plug-in.
    */
   public String getSecurityPolicyURI() {
      return _securityPolicyURI;
   }

   public void setSecurityPolicyURI(String securityPolicyURI) {
      this._securityPolicyURI = securityPolicyURI;
   }

   /**
    * The xml resource document for this plug-in.
    */
   public Document getResourceXml() {
      return _resourceXml;
   }

   public void setResourceXml(Document resourceXml) {
      this._resourceXml = resourceXml;
   }

   public ResourceInfo getResourceInfo() {
      return _resourceInfo;
   }

   public void setResourceInfo(ResourceInfo info) {
      _resourceInfo = info;
   }

   public URL getManifestUrl() {
      return _manifestUrl;
   }

   /**
    * The name differs in case from getManifestUrl, so bean introspection sees two separate
    * properties. Rename both together if either changes.
    */
   public void setManifestURL(URL manifestUrl) {
      this._manifestUrl = manifestUrl;
   }

   public String getDefaultBundle() {
      return _defaultBundle;
   }

   public void setDefaultBundle(String bundleId) {
      this._defaultBundle = bundleId;
   }

   public String[] getExportedClasses() {
      return _exportedClasses;
   }

   /**
    * A list of class names that are visible outside of the plug-in.
    *
    * @param _exportedClasses
    */
   public void setExportedClasses(String[] _exportedClasses) {
      // The parameter shadows the field, so "this." is required for the assignment.
      this._exportedClasses = _exportedClasses;
   }

   /**
    * Built from the plugin's own id and version on every call. This is distinct from
    * getPackageRef, which refers to the holding package.
    */
   public IdVersionPair getPluginRef() {
      return new IdVersionPair(getId(), getVersion());
   }

   /**
    * Gets the metadata of the plugin
    *
    * @return The metadata of the plugin.
    */
   public Map<String, Object> getMetadata() {
      return _metadata;
   }

   public void setMetadata(Map<String, Object> metadata) {
      this._metadata = metadata;
   }

}
