/*
 * Plain holder for one package's manifest values, filled in directly through its public fields by
 * the manifest parser.
 */
package com.vmware.vise.extensionfw.impl;

import java.util.List;
import java.util.Map;

/**
 * Package manifest data
 */
public class PackageManifest {
   
   /**
    * Type - html
    */
   public static final String TYPE_HTML = "html";
   
   public String packageId;
   public String version;
   /**
    * The parser sets this to TYPE_HTML or leaves it null.
    */
   public String type;
   public String name;
   public String vendor;
   public String description;
   public byte[] icon;
   public Map<String, Object> metadata; 
   /**
    * The parser sets these lists to empty lists when their tags are absent.
    */
   public List<PackageDependency> dependencies;
   public List<String> externalPluginURLs;
   public List<String> orderedBundleIds;
}
