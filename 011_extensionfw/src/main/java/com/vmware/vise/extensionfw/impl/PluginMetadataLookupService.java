package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>The lookup service contains indexed and processed data about deployed
 * plugin packages.</p>
 * <p>New plugins are registered in the lookup during a deploy through
 * {@link #fill(List, Set)}.</p>
 */
public class PluginMetadataLookupService {
   private static final String MANIFEST_DELIMITER = ",";
   private static final String USES_DIRECTIVE_START = ";uses:=\"";
   private static final String USES_DIRECTIVE_END = "\"";

   private static final Log _logger =
      LogFactory.getLog(PluginMetadataLookupService.class);

   // a set containing the deployed plugin packages IDs
   private final Set<IdVersionPair> _deployedPluginIds =
      new HashSet<IdVersionPair>();

   // typed ID -> the plugin package info object bound to that ID
   private final Map<IdVersionPair, PluginPackageInfo> _pluginInfos =
      new HashMap<IdVersionPair, PluginPackageInfo>();

   // typed ID -> the list of all OSGi bundles in a plugin package
   private final Map<IdVersionPair, List<BundleInfo>> _bundlesPerPlugin =
      new HashMap<IdVersionPair, List<BundleInfo>>();

   // package name (as declared in the export manifest header) ->
   // list of plugin packages, containing the bundles which actually export
   // the concrete package.
   private final Map<String, Map<IdVersionPair, List<BundleInfo>>>
      _packageExporters =
         new HashMap<String, Map<IdVersionPair, List<BundleInfo>>>();

   // bundle ID -> a list of all nested libs in the OSGi bundle.
   private final Map<IdVersionPair, List<String>> _nestedLibs =
      new HashMap<IdVersionPair, List<String>>();

   // typed ID -> a list of all unique packages (no duplicates)
   // that at least one OSGi bundle in the plugin package exports
   private final Map<IdVersionPair, List<String>> _exportedPackagesByPlugin =
      new HashMap<IdVersionPair, List<String>>();

   // typed ID -> a list of all packages exported by the OSGi bundle
   private final Map<IdVersionPair, List<String>> _exportedPackagesByBundle =
      new HashMap<IdVersionPair, List<String>>();

   // typed ID -> a list of all unique packages (no duplicates)
   // that at least one OSGi bundle in the plugin package imports
   private final Map<IdVersionPair, List<String>> _importedPackagesByPlugin =
      new HashMap<IdVersionPair, List<String>>();

   // typed ID -> a list of all packages imported by the OSGi bundle
   private final Map<IdVersionPair, List<String>> _importedPackagesByBundle =
      new HashMap<IdVersionPair, List<String>>();

   /**
    * <p>Updates the lookup with fresh data about new plugin
    * packages. The new data is given by the {@link PackageDeployData} objects.
    * Packages whose ID is already known are skipped. The given deployed
    * plugin IDs are added to the stored set of deployed plugins.</p>
    * @param pkgsToDeploy The list of packages to be deployed.
    * @param deployedPackagesIds A set containing all currently deployed plugin
    *    packages IDs.
    */
   public final void fill(
         List<PackageDeployData> pkgsToDeploy,
         Set<IdVersionPair> deployedPackagesIds) {
      // fill only ever adds plugins and deployed IDs to the lookup. Nothing shown here removes a
      // plugin or a deployed ID, so repeated calls accumulate.
      ValidationUtil.paramsNotNull(pkgsToDeploy, deployedPackagesIds);

      for (PackageDeployData pkgData : pkgsToDeploy) {
         // Entries are checked one at a time. If a later entry fails validation, the entries
         // stored before it stay in the lookup.
         ValidationUtil.paramsNotNull(pkgData);

         IdVersionPair pkgRef = pkgData.getPackageRef();
         PluginPackageInfo pkgInfo = pkgData.getPackageInfo();
         List<BundleInfo> bundlesInfo = pkgData.getBundlesInfo();

         ValidationUtil.paramsNotNull(pkgRef, pkgInfo, bundlesInfo);

         // The first registration of an ID wins. A repeated ID is logged and ignored rather than
         // overwriting, so the cached per-plugin results stay in step with the stored bundles.
         if ( _pluginInfos.containsKey(pkgRef) ||
              _bundlesPerPlugin.containsKey(pkgRef) ) {
            _logger.warn("Plugin " + pkgRef + " skipped. The lookup already " +
               "contains a package with this ID."
            );
            continue;
         }

         _pluginInfos.put(pkgRef, pkgInfo);
         _bundlesPerPlugin.put(pkgRef, bundlesInfo);
         _packageExporters.clear();
      }

      // add the current set of deployed ids
      _deployedPluginIds.addAll(deployedPackagesIds);
   }

   /**
    * <p>Returns the name specified in the manifest of the plugin package.</p>
    * @param pkgId The ID of the package.
    * @return The name of the plugin package, or the string "null" if the
    *    package is unknown.
    * @exception IllegalArgumentException If the package ID is invalid.
    */
   public final String getPluginName(IdVersionPair pkgId) {
      ValidationUtil.paramsNotNull(pkgId);

      PluginPackageInfo pkgInfo = _pluginInfos.get(pkgId);

      // Callers get the literal text "null" for an unknown ID, never a null reference.
      return pkgInfo == null ? "null" : pkgInfo.getName();
   }

   /**
    * <p>Returns the vendor name specified in the manifest of the plugin package.</p>
    * @param pkgId The ID of the package.
    * @return The vendor of the plugin package, or the string "null" if the
    *    package is unknown.
    * @exception IllegalArgumentException If the package ID is invalid.
    */
   public final String getPluginVendor(IdVersionPair pkgId) {
      ValidationUtil.paramsNotNull(pkgId);

      PluginPackageInfo pkgInfo = _pluginInfos.get(pkgId);

      return pkgInfo == null ? "null" : pkgInfo.getVendor();
   }

   /**
    * Checks whether a package with the given ID is currently deployed or not.
    * @param packageId The ID of the package.
    * @return A boolean value indicating whether the package with
    *    the specified ID is currently deployed.
    * @exception IllegalArgumentException If one of the given parameters
    *    contains invalid values.
    */
   public final boolean isPluginDeployed(IdVersionPair packageId) {
      ValidationUtil.paramsNotNull(packageId);

      // The deployed set is kept apart from the plugin infos. An ID can be deployed without stored
      // metadata, and the reverse is also possible.
      return _deployedPluginIds.contains(packageId);
   }

   /**
    * <p>Returns the bundles' info of the plugin package with the given ID.</p>
    * @param pkgId The ID of the package.
    * @return The bundles info list for the specified plugin package or
    *    empty list.
    * @exception IllegalArgumentException If the package ID is invalid.
    */
   public final List<BundleInfo> getBundles(IdVersionPair pkgId) {
      ValidationUtil.paramsNotNull(pkgId);

      List<BundleInfo> bundles = _bundlesPerPlugin.get(pkgId);

      if ( _pluginInfos.containsKey(pkgId) && bundles == null ) {
         _logger.warn("Plugin " + pkgId + " is a known plugin package but " +
            "contains no bundle info."
         );
      }

      // The empty fallback is a fresh list that is not stored, so changes to it do not affect the
      // lookup.
      return bundles == null ? new ArrayList<BundleInfo>(0) : bundles;
   }

   /**
    * <p>Calculates and returns the names of all packages that the provided
    * OSGi bundle exports.</p>
    * @param bundleInfo The info object which corresponds to the bundle.
    * @param stripVersions A boolean indicating whether the calculated names
    *    should contain versions or not. If true returns only the package names
    *    without any versions information.
    * @return The names of all packages that the provided OSGi bundle exports.
    * @exception IllegalArgumentException If the provided arguments
    *    contains invalid values.
    */
   public final List<String> getExportedPackages(
      BundleInfo bundleInfo,
      boolean stripVersions) {
      ValidationUtil.paramsNotNull(bundleInfo);
      IdVersionPair bundleId = bundleInfo.getBundleRef();
      ValidationUtil.paramsNotNull(bundleId);

      // Results are cached per bundle ID. A second BundleInfo with the same ID reuses the first
      // one's packages.
      if ( !_exportedPackagesByBundle.containsKey(bundleId) ) {
         List<String> exportedPackages = new ArrayList<String>();
         String exportPkgVals = bundleInfo.getExportPackage();
         if ( !StringUtil.isNullOrEmpty(exportPkgVals) ) {
            // remove the uses directives as they shouldn't be
            // treated as exported packages
            while ( exportPkgVals.contains(USES_DIRECTIVE_START) ) {
               int pos1 = exportPkgVals.indexOf(USES_DIRECTIVE_START);
               int pos2 = exportPkgVals.indexOf(USES_DIRECTIVE_END,
                  pos1 + USES_DIRECTIVE_START.length());

               exportPkgVals = exportPkgVals.substring(0, pos1) +
                  exportPkgVals.substring(pos2 + USES_DIRECTIVE_END.length());
            }
            // split the manifest header to get all packages
            String delim_split[] =
               StringUtil.splitAndTrim(exportPkgVals, MANIFEST_DELIMITER);
            // The cached list is a fixed-size view that is returned directly to callers when
            // versions are kept, so adding to it fails.
            exportedPackages = Arrays.asList(delim_split);
         }
         _exportedPackagesByBundle.put(bundleId, exportedPackages);
      }

      List<String> exportPkgs = _exportedPackagesByBundle.get(bundleId);
      // Stripping makes a new deduplicated list on every call and leaves the cache untouched. For
      // example, a;version="1" and a;version="2" yield just a.
      return stripVersions == true ?  stripPackageVersions(exportPkgs)
         : exportPkgs;
   }

   /**
    * <p>Calculates and returns the names of all packages that are exported
    * by at least one bundle in the plugin package.</p>
    * @param pkgId The ID of the package.
    * @return The names of all packages that are exported in this plugin
    *    package. The list contains no duplicates.
    * @exception IllegalArgumentException If the package ID is invalid.
    */
   public final List<String> getExportedPackages(IdVersionPair pkgId) {
      ValidationUtil.paramsNotNull(pkgId);

      // get the existing packages or create new empty list
      if ( !_exportedPackagesByPlugin.containsKey(pkgId) ) {
         // Duplicates are removed by comparing whole clauses, versions included. The same package
         // exported at two versions therefore appears twice.
         List<String> exportPkgs = new ArrayList<String>();
         // An unknown plugin ID gives no bundles, and its empty list is still cached.
         List<BundleInfo> pkgBundles = getBundles(pkgId);
         for ( BundleInfo bundle : pkgBundles ) {
            List<String> bundleExportPkgs =
               getExportedPackages(bundle, false);
            for ( String bundleExportPkg : bundleExportPkgs ) {
               if (!exportPkgs.contains(bundleExportPkg)) {
                  exportPkgs.add(bundleExportPkg);
               }
            }
         }
         _exportedPackagesByPlugin.put(pkgId, exportPkgs);
      }

      return _exportedPackagesByPlugin.get(pkgId);
   }

   /**
    * <p>Calculates and returns the names of all packages that the provided
    * OSGi bundle imports.</p>
    * @param bundleInfo The info object which corresponds to the bundle.
    * @param stripVersions A boolean indicating whether the calculated names
    *    should contain versions or not. If true returns only the package names
    *    without any versions information.
    * @return The names of all packages that the provided OSGi bundle imports.
    * @exception IllegalArgumentException If the provided
    *    arguments contains invalid values.
    */
   public final List<String> getImportedPackages(
      BundleInfo bundleInfo,
      boolean stripVersions) {
      ValidationUtil.paramsNotNull(bundleInfo);

      IdVersionPair bundleId = bundleInfo.getBundleRef();
      ValidationUtil.paramsNotNull(bundleId);

      // The imported packages are cached per bundle ID in the same way as the exports.
      if ( !_importedPackagesByBundle.containsKey(bundleId) ) {
         List<String> importedPackages = new ArrayList<String>();
         String importPkgVals = bundleInfo.getImportPackage();
         if ( !StringUtil.isNullOrEmpty(importPkgVals) ) {
            // split the manifest header to get all packages; a comma inside quotes, as in a
            // version range, does not split. The cached list is returned directly when versions
            // are kept.
            importedPackages = PluginMetadataLookup.splitPackageList(importPkgVals);
         }
         _importedPackagesByBundle.put(bundleId, importedPackages);
      }

      List<String> importedPkgs = _importedPackagesByBundle.get(bundleId);
      return stripVersions == true ?  stripPackageVersions(importedPkgs)
         : importedPkgs;
   }

   /**
    * <p>Calculates and returns the names of all packages that are imported
    * by at least one bundle in the plugin package.</p>
    * @param pkgId The ID of the package.
    * @return The names of all packages that are imported in this plugin
    *    package. The list contains no duplicates.
    * @exception IllegalArgumentException If the package ID is invalid.
    */
   public final List<String> getImportedPackages(IdVersionPair pkgId) {
      ValidationUtil.paramsNotNull(pkgId);

      // get the existing packages or create new one
      if ( !_importedPackagesByPlugin.containsKey(pkgId) ) {
         // Duplicates are removed by comparing whole import clauses, so the same package with
         // different attributes is kept once per form.
         List<String> importPkgs = new ArrayList<String>();
         List<BundleInfo> pkgBundles = getBundles(pkgId);
         for ( BundleInfo bundle : pkgBundles ) {
            List<String> bundleImportPkgs =
               getImportedPackages(bundle, false);
            for ( String bundleImportPkg : bundleImportPkgs ) {
               if (!importPkgs.contains(bundleImportPkg)) {
                  importPkgs.add(bundleImportPkg);
               }
            }
         }
         _importedPackagesByPlugin.put(pkgId, importPkgs);
      }

      return _importedPackagesByPlugin.get(pkgId);
   }

   /**
    * <p>Returns the names of the nested libraries bundled in the OSGi bundle
    * determined by the provided bundle info.<p/>
    * @param bundleInfo The info object which specifies the bundle.
    * @return The names of the nested libraries bundled in the specified
    *    OSGi bundle.
    * @exception IllegalArgumentException Thrown if the provided arguments
    *    contains invalid values.
    */
   public final List<String> getNestedLibs(BundleInfo bundleInfo) {
      ValidationUtil.paramsNotNull(bundleInfo);

      IdVersionPair bundleId = bundleInfo.getBundleRef();
      ValidationUtil.paramsNotNull(bundleId);

      // Each bundle ID is parsed only once. An absent or empty Bundle-ClassPath is stored as an
      // empty list, so it is not parsed again.
      if ( !_nestedLibs.containsKey(bundleId) ) {
         // get all Bundle-ClassPath values from the bundle info and split
         // them to get the lib names
         String libVals = bundleInfo.getBundleClasspath();
         if ( !StringUtil.isNullOrEmpty(libVals) ) {
            String[] split_libVals =
               StringUtil.splitAndTrim(libVals, MANIFEST_DELIMITER);
            _nestedLibs.put(bundleId, Arrays.asList(split_libVals));
         } else {
            // create an empty list
            _nestedLibs.put(bundleId, new ArrayList<String>(0));
         }
      }

      return _nestedLibs.get(bundleId);
   }

   /**
    * <p>Calculates and returns all plugin packages, each of which contains
    * at least one bundle that exports the provided package.</p>
    * @param pkgName The name of the package as declared in the export
    *    manifest header, with or without version information.
    * @return The exporter plugin package IDs together with the list
    *    of bundles which export the package in these plugin packages.
    * @exception IllegalArgumentException If the provided package name
    *    contains an invalid value.
    */
   public final Map<IdVersionPair, List<BundleInfo>> getPackageExporters(
      String pkgName) {
      ValidationUtil.paramsNotNull(pkgName);

      // Results are cached per exact query string, so "a" and a;version="1" are separate entries.
      // fill clears this cache whenever it adds a plugin, so later lookups include the new plugin.
      if ( !_packageExporters.containsKey(pkgName) ) {
         Map<IdVersionPair, List<BundleInfo>> pkgExporters =
            new HashMap<IdVersionPair, List<BundleInfo>>();

         // Only plugins with stored info are searched, whether or not they are in the deployed
         // set.
         Set<IdVersionPair> pkgIds = _pluginInfos.keySet();
         for ( IdVersionPair pkgId : pkgIds ) {
            List<BundleInfo> pkgBundles = getBundles(pkgId);
            for ( BundleInfo pkgBundle : pkgBundles ) {
               List<String> pkgsJustNames = getExportedPackages(pkgBundle, false);
               for ( String pkgJustName : pkgsJustNames ) {
                  // import-export version clauses must be stripped here
                  String simpleExport = pkgJustName.split(";")[0];
                  if ( pkgName.equals(pkgJustName) || pkgName.equals(simpleExport) ) {
                     if ( !pkgExporters.containsKey(pkgId) ) {
                        pkgExporters.put(pkgId, new ArrayList<BundleInfo>());
                     }
                     pkgExporters.get(pkgId).add(pkgBundle);
                     // The loop stops at the first match, so a bundle is listed at most once per
                     // plugin even if several of its clauses match.
                     break;
                  }
               } // end search exported packages
            } // end search pkg bundles
         } // end search packages ids

         _packageExporters.put(pkgName, pkgExporters);
      }

      Map<IdVersionPair, List<BundleInfo>> packageExporters =
         _packageExporters.get(pkgName);
      return packageExporters == null ?
             new HashMap<IdVersionPair, List<BundleInfo>>() : packageExporters;
   }

   /**
    * <p>Strips the versions in package names. Expects that the provided
    * strings are in one of the following formats:<br/>
    * 1. packageName;version="versionValue"<br/>
    * 2. packageName<br/>
    * and returns the strings in format packageName.
    * E.g if given a package string of form
    * com.vmware.vise.api;version="1.0.0", the method returns a string
    * com.vmware.vise.api</p>
    * @param packageNames The package names to strip.
    * @return The list of stripped strings.
    */
   private List<String> stripPackageVersions(List<String> packageNames) {
      List<String> simplePkgNames = new ArrayList<String>();
      for ( String name : packageNames ) {
         // Everything from the first ';' onward is dropped, including directives other than the
         // version. The results are deduplicated in first-seen order.
         String pkgName = name.split(";")[0];
         if ( !simplePkgNames.contains(pkgName) ) {
            simplePkgNames.add(pkgName);
         }
      }
      return simplePkgNames;
   }
}
