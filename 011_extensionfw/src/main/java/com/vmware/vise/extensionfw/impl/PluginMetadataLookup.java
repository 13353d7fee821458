package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.IdentityHashSet;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that exposes all plugin metadata.
 */
public class PluginMetadataLookup {

   private static final String MANIFEST_DELIMITER = ",";

   private static final char DIRECTIVE_DELIMITER = ';';

   private static final String REGEX_PACKAGE_USES =
         "^uses\\s*:\\s*=.*$";
   
   private static final Log _logger =
         LogFactory.getLog(PluginMetadataLookup.class);

   /**
    * Set of all plugin package ids that are considered to be deployed.
    */
   private final Set<IdVersionPair> _deployedPluginIds;

   /**
    * The key is the id of a plugin. The value is the metadata object.
    */
   private final Map<IdVersionPair, PluginPackageInfo> _pluginInfos =
         new HashMap<IdVersionPair, PluginPackageInfo>();

   /**
    * The key of the Map is the plugin package ids.
    * The value is a list of {@link BundleInfo} objects relevant to this
    * plugin.
    */
   private final Map<IdVersionPair, List<BundleInfo>> _bundlesPerPlugin =
         new HashMap<IdVersionPair, List<BundleInfo>>();

   /**
    * Cache of package name to exporting bundles
    * First Level store package exported
    * Second Level store bundle id, plugin id
    */
   private final Map<String, Map<IdVersionPair, IdVersionPair>> _packageExporters =
         new HashMap<String, Map<IdVersionPair, IdVersionPair>>();
   
   /**
    * Nested libraries list
    * First Level store bundle id
    * Second Level store path of lib
    * Example 
    * Bundle-Classpath: ., cim-java-1.0-302002.jar, ssoclient-4.0.0-302002.jar
    * container: [., cim-java-1.0-302002.jar, ssoclient-4.0.0-302002.jar]
    */
   private final Map<IdVersionPair, List<String>> _nestedLibs =
         new HashMap<IdVersionPair, List<String>>();

   /**
    * Cache of the Export-Package entries of all bundles of a plugin
    * First Level store plugin id
    * Second Level store package entries, without duplicates
    */
   private final Map<IdVersionPair, List<String>> _exportedPackagesByPlugin =
         new HashMap<IdVersionPair, List<String>>();
   
   /**
    * Cache of the Export-Package entries of a bundle
    * First Level store bundle id
    * Second Level store package entries with their directives
    */
   private final Map<IdVersionPair, List<String>> _exportedPackagesByBundle =
         new HashMap<IdVersionPair, List<String>>();

   /**
    * Cache of the Import-Package entries of all bundles of a plugin
    * First Level store plugin id
    * Second Level store package entries, without duplicates
    */
   private final Map<IdVersionPair, List<String>> _importedPackagesByPlugin =
         new HashMap<IdVersionPair, List<String>>();
   
   /**
    * Cache of the Import-Package entries of a bundle
    * First Level store bundle id
    * Second Level store package entries with their directives
    */
   private final Map<IdVersionPair, List<String>> _importedPackagesByBundle =
         new HashMap<IdVersionPair, List<String>>();
   
   /**
    * Constructs an object of {@link PluginMetadataLookup}
    */
   public PluginMetadataLookup(Collection<PackageDeployData> packagesDeployData) {
      // Built from every entry, before duplicates are dropped below, so a ref whose package was
      // skipped as a duplicate still counts as deployed.
      _deployedPluginIds = extractPluginIds(packagesDeployData);
      ValidationUtil.paramsNotNull(packagesDeployData);
      // Identity set: the same PackageDeployData object passed twice is handled once. Equal but
      // distinct objects both stay and reach the duplicate check below.
      Set<PackageDeployData> uniquePackages = new IdentityHashSet<PackageDeployData>();
      uniquePackages.addAll(packagesDeployData);
      for (PackageDeployData data : uniquePackages) {
         ValidationUtil.paramsNotNull(data);
         IdVersionPair packageRef = data.getPackageRef();
         PluginPackageInfo packageInfo = data.getPackageInfo();
         List<BundleInfo> bundlesInfo = data.getBundlesInfo();
         ValidationUtil.paramsNotNull(packageRef, packageInfo, bundlesInfo);
         // Refs are compared with equals, so a second package with an equal IdVersionPair is
         // logged and ignored. Whichever the identity set yields first keeps its info and bundles.
         if (_pluginInfos.containsKey(packageRef) ||
               _bundlesPerPlugin.containsKey(packageRef)) {
            _logger.warn("Plugin " + packageRef + " skipped. " +
                  "The lookup already contains a package with this ID.");
         } else {
            _pluginInfos.put(packageRef, packageInfo);
            _bundlesPerPlugin.put(packageRef, bundlesInfo);
         }
      }
   }
   
   /**
    * Collects refs into a HashSet, so equal refs collapse into one entry.
    */
   private Set<IdVersionPair> extractPluginIds(
         Collection<PackageDeployData> packagesDeployData) {
      Set<IdVersionPair> pluginIds = new HashSet<IdVersionPair>();
      for (PackageDeployData data : packagesDeployData) {
         IdVersionPair packRef = data.getPackageRef();
         pluginIds.add(packRef);
      }
      return pluginIds;
   }
   
   /**
    * Get the value of the &lt;name&gt;-element of the given plugin
    * @param pluginId
    * @return name, or "null" if the plugin id lookup fails.
    */
   public final String getPluginName(IdVersionPair pluginId) {
      ValidationUtil.paramsNotNull(pluginId);
      PluginPackageInfo pkgInfo = _pluginInfos.get(pluginId);
      return (pkgInfo == null) ? "null" : pkgInfo.getName();
   }

   /**
    * Get the value of the &lt;vendor&gt; -element of the given plugin
    * @param pluginId
    * @return vendor, or "null" if the plugin id lookup fails
    */
   public final String getPluginVendor(IdVersionPair pluginId) {
      ValidationUtil.paramsNotNull(pluginId);
      PluginPackageInfo pkgInfo = _pluginInfos.get(pluginId);
      return (pkgInfo == null) ? "null" : pkgInfo.getVendor();
   }
   
   /**
    * Check if a plugin with the specified plugin ID is registered. 
    * 
    * @return true if the plugin is registered, false otherwise
    */
   public final boolean isPluginDeployed(IdVersionPair pluginId) {
      ValidationUtil.paramsNotNull(pluginId);
      // Checks the set taken from all input entries, not _pluginInfos, so this is true even for a
      // package skipped as a duplicate.
      return _deployedPluginIds.contains(pluginId);
   }

   /**
    * Get the Bundle objects for the given plugin package id
    * @param pluginId
    * @return list of BundleInfo objects
    */
   public final List<BundleInfo> getBundles(IdVersionPair pluginId) {
      ValidationUtil.paramsNotNull(pluginId);
      List<BundleInfo> bundles = _bundlesPerPlugin.get(pluginId);
      // The stored list is returned as is, so a caller that changes it changes the lookup. An
      // unknown id gets a fresh empty list each call.
      if (_pluginInfos.containsKey(pluginId) && 
            bundles == null) {
         _logger.warn("Plugin " + pluginId + " is a known plugin package but " +
               "contains no bundle info.");
      }
      //return an empty list if there are no available bundles
      return bundles == null ?
              new ArrayList<BundleInfo>(0) : bundles;
   }

   /**
    * Get the exported packages by the given bundle
    * @param bundle
    * @param excludeMetadata <ul>
    *                   <li>true if the metadata about the packages should be
    *                   excluded</li>
    *                   <li>false otherwise</li>
    *                   </ul>
    * @return list of exported package names
    */
   public final List<String> exportedPackagesByBundle(BundleInfo bundle,
         boolean excludeMetadata) {
      ValidationUtil.paramsNotNull(bundle);
      IdVersionPair id = bundle.getBundleRef();
      // Parsed once per bundle ref. Later calls reuse the cached list even when given a different
      // BundleInfo with the same ref.
      if (!_exportedPackagesByBundle.containsKey(id)) {
         List<String> exportedPackages =
               splitPackageList(bundle.getExportPackage());
         _exportedPackagesByBundle.put(id, exportedPackages);
      }

      List<String> exportedPackages = _exportedPackagesByBundle.get(id);
      // Stripping builds a new list, so the cached entries keep their directives. The exact list
      // is returned only when excludeMetadata is false.
      if (excludeMetadata) {
         exportedPackages = stripPackageDirectives(exportedPackages);
      }
      return exportedPackages;
   }

   /**
    * Get all the exported packages by any bundle of the given plugin package.
    * @param pluginPackageId
    * @return list of exported package names.
    */
   public final List<String> exportedPackagesByPluginPackage(
         IdVersionPair pluginPackageId) {
      ValidationUtil.paramsNotNull(pluginPackageId);

      // Entries are deduplicated by the whole string, directives included. "a;version=1" and
      // "a;version=2" both stay. Order is bundle order, then header order.
      if (!_exportedPackagesByPlugin.containsKey(pluginPackageId)) {
         List<String> exportedPackages = new ArrayList<String>();
         List<BundleInfo> bundles = getBundles(pluginPackageId);
         for (BundleInfo bundle : bundles) {
            for (String pkg : exportedPackagesByBundle(bundle, false)) {
               if (!exportedPackages.contains(pkg)) {
                  exportedPackages.add(pkg);
               }
            }
         }
         _exportedPackagesByPlugin.put(pluginPackageId, exportedPackages);
      }
      return _exportedPackagesByPlugin.get(pluginPackageId);
   }

   /**
    * Get the imported packages by the given bundle
    * @param bundle
    * @param excludeMetadata <ul>
    *                   <li>true if the metadata about the packages should be
    *                   excluded</li>
    *                   <li>false otherwise</li>
    *                   </ul>
    * @return list of imported package names
    */
   public final List<String> importedPackagesByBundle(BundleInfo bundle,
         boolean excludeMetadata) {
      ValidationUtil.paramsNotNull(bundle);
      IdVersionPair id = bundle.getBundleRef();
      // Same caching rule as for exports: parsed once per bundle ref, cached with directives.
      if (!_importedPackagesByBundle.containsKey(id)) {
         List<String> importedPackages =
               splitPackageList(bundle.getImportPackage());
         _importedPackagesByBundle.put(id, importedPackages);
      }
      List<String> importedPackages = _importedPackagesByBundle.get(id);
      if (excludeMetadata) {
         importedPackages = stripPackageDirectives(importedPackages);
      }

      return importedPackages;
   }

   /**
    * Get all the imported packages by any bundle of the given plugin package.
    * @param pluginPackageId
    * @return list of imported package names
    */
   public final List<String> importedPackagesByPluginPackage(
         IdVersionPair pluginPackageId) {
      ValidationUtil.paramsNotNull(pluginPackageId);

      // Deduplicated by the whole string, like the export cache. contains on a list makes this
      // quadratic in the number of entries.
      if (!_importedPackagesByPlugin.containsKey(pluginPackageId)) {
         List<String> importedPackages = new ArrayList<String>();
         List<BundleInfo> bundles = getBundles(pluginPackageId);
         for (BundleInfo bundle : bundles) {
            for (String pkg : importedPackagesByBundle(bundle, false)) {
               if (!importedPackages.contains(pkg)) {
                  importedPackages.add(pkg);
               }
            }
         }
         _importedPackagesByPlugin.put(pluginPackageId, importedPackages);
      }
      return _importedPackagesByPlugin.get(pluginPackageId);
   }

   /**
    * Splits Bundle-Classpath on every comma with no quote handling, unlike splitPackageList. The
    * result is cached per bundle ref. A null or empty header gives an empty list.
    */
   public final List<String> nestedLibrariesByBundle(BundleInfo bundle) {
      ValidationUtil.paramsNotNull(bundle);
      
      IdVersionPair bundleId = bundle.getBundleRef();
      
      ValidationUtil.paramsNotNull(bundleId);
      if (!_nestedLibs.containsKey(bundleId)) {
         String bundleClasspath = bundle.getBundleClasspath();
         if (!StringUtil.isNullOrEmpty(bundleClasspath)) {
            String[] jars = StringUtil.splitAndTrim(bundleClasspath, MANIFEST_DELIMITER);
            // Arrays.asList gives a fixed-size list; callers cannot add to or remove from it.
            List<String> jarList = Arrays.asList(jars);
            _nestedLibs.put(bundleId, jarList);
         } else {
            _nestedLibs.put(bundleId, new ArrayList<String>(0));
         }

      }
      return _nestedLibs.get(bundleId);
   }

   /**
    * Get the bundles that export a specific package.
    * @param pkg
    * @return map of the ids of the bundles that export the pkg to the ids of
    * their plugin packages.
    */
   public final Map<IdVersionPair, IdVersionPair> bundlesByExportedPackage(final String pkg) {
      ValidationUtil.paramsNotNull(pkg);
      // The result is cached even when empty, so a package nobody exports is not rescanned on
      // later calls.
      if (!_packageExporters.containsKey(pkg)) {
         // package exporter not found in cache, try to find it in all bundles
         Map<IdVersionPair, IdVersionPair> pkgExporters = new HashMap<IdVersionPair, IdVersionPair>();

         for (IdVersionPair pluginPackageId : _pluginInfos.keySet()) {
            List<BundleInfo> bundles = getBundles(pluginPackageId);
            for (BundleInfo bundle : bundles) {
               List<String> packages = this.exportedPackagesByBundle(bundle, false);
               for (String pp : packages) {

                  // Entries from splitPackageList have a trimmed name before the first ';', so
                  // this yields the bare package name.
                  String ppWithoutModifiers =
                        pp.split(String.valueOf(DIRECTIVE_DELIMITER))[0];

                  // Matches either the full entry or its bare name. "a.b" matches
                  // "a.b;version=1.0", but "a.b;version=1.0" matches only that exact entry.
                  if (pkg.equals(pp) || pkg.equals(ppWithoutModifiers)) {
                     // If the same bundle ref appears under more than one plugin, the first plugin
                     // met keeps it. HashMap key order decides which one that is.
                     if (!pkgExporters.containsKey(bundle.getBundleRef())) {
                        pkgExporters.put(bundle.getBundleRef(),
                              pluginPackageId);
                     }
                     // One match per bundle is enough; move on to the next bundle.
                     break;
                  }
               }
            }
         }

         _packageExporters.put(pkg, pkgExporters);
      }

      Map<IdVersionPair, IdVersionPair> exporterPackages = _packageExporters.get(pkg);

      if (exporterPackages == null) {
         exporterPackages = new HashMap<IdVersionPair, IdVersionPair>();
      }
      return exporterPackages;
   }

   /*
    * Splits a string that contains a comma delimited list of packages into a
    * list of packages after taking into account that a comma can appear within
    * quotes.
    * 
    * For example:
    * splitPackageList(null) = Collections.emptyList() 
    * splitPackageList("pkg1;resolution:=optional,pkg2") = 
    * 		{pkg1;resolution:=optional, pkg2} 
    */
   protected static List<String> splitPackageList(final String packageList) {
      if (packageList == null) {
         return Collections.emptyList();
      }

      // The trailing delimiter makes the loop flush the last entry. "a,b" becomes "a,b," and
      // yields [a, b].
      final String copy = packageList + MANIFEST_DELIMITER;
      String pkg;
      List<String> retval = new ArrayList<String>();
      boolean inQuotes = false;
      int beginIndex = 0;
      for (int index = 0; index < copy.length(); index++) {
         // Commas between double quotes do not split. In pkg;version="[1.0,2.0)" the comma stays
         // part of the entry. An unmatched quote keeps inQuotes set, so nothing after it is added.
         if (copy.charAt(index) == '\"') {
            inQuotes = !inQuotes;
         } else if (copy.charAt(index) == ',' && !inQuotes) {
            pkg = copy.substring(beginIndex, index).trim();
            if (!pkg.isEmpty()) {
               // Every entry this method returns has its uses directives removed, so the caches
               // never hold them.
               pkg = stripUsesDirective(pkg);
               retval.add(pkg);
               // skip comma
               beginIndex = index + 1;
            }
         }
      }
      return retval;
   }

   /**
    * Strip away uses directive from the package name.
    *
    * @param pkg the package name from which the uses directive has to be
    * stripped (if present)
    * @return the package name stripped off of the uses directives
    */
   protected static String stripUsesDirective(final String pkg) {
      // Splits on every ';', including any inside quotes. p;version="1.0";uses:="x,y" becomes
      // p;version="1.0".
      String[] dirs = pkg.split(String.valueOf(DIRECTIVE_DELIMITER));
 
      // split drops trailing empty strings, so an input made only of ';' characters gives length
      // 0.
      if (dirs.length == 0) {
         return "";
      }
 
      StringBuilder sb = new StringBuilder(dirs[0].trim());
      for (int i = 1; i < dirs.length; i++) {
         String potentialUsesDir = dirs[i].trim();
         // Matches segments of the form uses:=..., with optional spaces around ':'. Other
         // directives and attributes are kept and trimmed.
         if (!potentialUsesDir.matches(REGEX_PACKAGE_USES)) {
            sb.append(DIRECTIVE_DELIMITER).append(potentialUsesDir);
         }
      }
 
      return sb.toString();
   }

   /**
    * Strip off the package attributes.
    * @param packages set of package to strip from
    * @return List of packages. Generally used to get package name for
    * exported and imported packages
    * example - com.vmware.dp; version="1.0";uses:="com.vmware.bedrock2"
    *           will return     com.vmware.dp
    */
   protected static List<String> stripPackageDirectives(List<String> packages) {
      ValidationUtil.paramsNotNull(packages);

      List<String> strippedPackages = new ArrayList<String>();

      for (String pkg : packages) {
         strippedPackages.add(stripPackageDirectives(pkg));
      }

      return strippedPackages;
   }

   /**
    * Strip off the package attributes.
    * @param pkg package to strip from
    * @return package. Generally used to get package name for
    * exported and imported packages
    * example - com.vmware.dp; version="1.0";uses:="com.vmware.bedrock2"
    * will return com.vmware.dp
    */
   protected static String stripPackageDirectives(String pkg) {
      // Cuts at the first ';' and trims. "a.b ; version=1" gives "a.b". Input without ';' is only
      // trimmed.
      int index = pkg.indexOf(DIRECTIVE_DELIMITER);
      if (index != -1) {
         pkg = pkg.substring(0, index);
      }
      return pkg.trim();
   }

}
