package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.ExtensionPointInfo;
import com.vmware.vise.extensionfw.PluginDependency;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Plugin manifest data, as read from a plugin.xml by {@link PluginManifestParser}.
 */
public class PluginManifest {
   public String pluginId;
   public String pluginType;
   public String securityPolicyURI;
   public String moduleURI;
   /**
    * The resources element of the manifest as the root of its own document, or null.
    */
   public Document resourceXml;
   public String defaultBundle;
   public List<ExtensionPointInfo> extensionPoints;
   public List<ExtensionInfo> extensions;
   public List<TemplateInfo> templateInfos;
   public List<TemplateInstanceInfo> templateInstanceInfos;
   public List<String> exportedClasses;
   public PluginDependency[] dependencies;
   public Map<String, Object> metadata;
}
