/*
 * Reads OSGi bundle manifests from .jar/.war files or exploded directories and turns their main
 * attributes into BundleInfo objects. getSortedBundleInfos scans one directory, indexes every
 * manifest it finds by Bundle-SymbolicName, then returns the bundles named in the caller's list
 * first, in that list's order and flagged as listed, followed by all remaining bundles.
 * getBundleInfo does the same for a single bundle. Both paths go through getManifest, which
 * returns null for entries that are not bundles, and getBundleInfoFromManifest, which requires the
 * symbolic name and version headers.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper object that is used to construct a BundleInfo from a file pointing to an
 * OSGI bundle.
 */
public class BundleInfoLoader {

   private static final Log _logger = LogFactory.getLog(BundleInfoLoader.class);

   private static final String MANIFEST_URI = "META-INF/MANIFEST.MF";

   // Manifest header names relevant to us
   private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
   private static final String BUNDLE_VENDOR = "Bundle-Vendor";
   private static final String BUNDLE_CLASSPATH = "Bundle-Classpath";

   public static final String BUNDLE_VERSION = "Bundle-Version";
   public static final String WEB_CONTEXT_PATH = "Web-ContextPath";

   // OSGI headers
   private static final String EXPORT_PACKAGE = "Export-Package";
   private static final String IMPORT_PACKAGE = "Import-Package";
   private static final String DYNAMIC_IMPORT_PACKAGE = "DynamicImport-Package";
   private static final String REQUIRE_BUNDLE = "Require-Bundle";

   /*
    * Returns the bundles found in the given directory: first the ones named in
    * the sorted list (in that order, marked as listed), then all others.
    */
   public List<BundleInfo> getSortedBundleInfos(File dir, List<String> sortedBundleSymbolicNames)
      throws IOException {

      File[] bundleFiles = dir.listFiles();
      // listFiles returns null when the path is not a directory or cannot be read, so that case
      // yields an empty list rather than an exception.
      if (bundleFiles == null) {
         return Collections.<BundleInfo>emptyList();
      }

      Map<String, Pair<Manifest, File>> manifestsBySymbolicName =
         new HashMap<String, Pair<Manifest, File>>();
      for (File bundleFile : bundleFiles) {
         Manifest man = getManifest(bundleFile);
         if (man != null) {
            String symbolicName = man.getMainAttributes().getValue(BUNDLE_SYMBOLIC_NAME);
            // Entries are keyed by symbolic name, so when two files carry the same name the one
            // listed later replaces the earlier one. A manifest without the header is stored under
            // the null key and later makes getBundleInfoFromManifest throw.
            manifestsBySymbolicName.put(symbolicName, new Pair<Manifest, File>(man, bundleFile));
         }
      }

      List<BundleInfo> bundleInfos = new ArrayList<BundleInfo>();
      for (String symbolicName : sortedBundleSymbolicNames) {
         if (manifestsBySymbolicName.containsKey(symbolicName)) {
            // Removing the entry keeps listed bundles out of the second loop, and a name repeated
            // in the sorted list produces only one BundleInfo.
            Pair<Manifest, File> manifestAndFile = manifestsBySymbolicName.remove(symbolicName);
            BundleInfo bundle =
               getBundleInfoFromManifest(manifestAndFile.first, manifestAndFile.second, true);
            bundleInfos.add(bundle);
         }
      }

      // Unlisted bundles follow in HashMap iteration order, which does not follow file names or
      // the directory listing.
      for (Pair<Manifest, File> manifestAndFile : manifestsBySymbolicName.values()) {
         BundleInfo bundle =
            getBundleInfoFromManifest(manifestAndFile.first, manifestAndFile.second, false);
         bundleInfos.add(bundle);
      }

      return bundleInfos;
   }


   public BundleInfo getBundleInfo(File uncompressedBundle) throws IOException {
      Manifest man = getManifest(uncompressedBundle);
      // A null manifest means the file is neither a directory containing META-INF/MANIFEST.MF nor
      // a .jar or .war file, so no BundleInfo is produced.
      if (man == null) {
         return null;
      }

      return getBundleInfoFromManifest(man, uncompressedBundle, false);
   }


   private Manifest getManifest(File bundleFileOrDir) throws IOException {
      // An exploded bundle keeps its manifest as a plain file, so it is read directly instead of
      // opening an archive.
      if (bundleFileOrDir.isDirectory()) {
         final File manifestFile = new File(bundleFileOrDir, MANIFEST_URI);
         if (!manifestFile.exists()) {
            return null;
         }

         FileInputStream fis = new FileInputStream(manifestFile);
         try {
            Manifest man = new Manifest();
            man.read(fis);
            return man;
         } finally {
            // Closing in finally releases the stream even when Manifest.read fails on malformed
            // content.
            StreamUtil.close(fis);
         }
      } else {
         String bundleName = bundleFileOrDir.getName();
         // The suffix check is case-sensitive: "plugin.JAR" is skipped as a non-bundle.
         if (!bundleName.endsWith(".jar") && !bundleName.endsWith(".war")) {
            return null;
         }

         JarFile jar = new JarFile(bundleFileOrDir);
         try {
            // JarFile.getManifest returns null for an archive without a manifest, which callers
            // treat the same as a non-bundle.
            return jar.getManifest();
         } finally {
            StreamUtil.close(jar);
         }
      }
   }


   private BundleInfo getBundleInfoFromManifest(Manifest man, File dirOrFile, boolean listed)
      throws IOException {

      Attributes attrs = man.getMainAttributes();

      String symbolicName = attrs.getValue(BUNDLE_SYMBOLIC_NAME);
      String version = attrs.getValue(BUNDLE_VERSION);

      // A missing header aborts with an IOException. Inside getSortedBundleInfos, this stops the
      // whole directory scan.
      if (symbolicName == null || version == null) {
         throw new IOException("The bundle at " + dirOrFile + " should have "
            + BUNDLE_SYMBOLIC_NAME + " and " + BUNDLE_VERSION
            + " headers in its MANIFEST.MF");
      }

      String vendor = attrs.getValue(BUNDLE_VENDOR);
      String bundleClasspath = attrs.getValue(BUNDLE_CLASSPATH);
      String contextPath = attrs.getValue(WEB_CONTEXT_PATH);
      if (StringUtil.isNullOrEmpty(contextPath)) {
         // Without the header, the context path falls back to the bundle's own file or directory
         // name. For example, /srv/plugins/a gives "a".
         contextPath = dirOrFile.getName();
         if (_logger.isDebugEnabled()) {
            _logger.debug("Context path from bundle's MANIFEST.MF was null, will just "
               + "use the directory name - " + dirOrFile.getAbsolutePath());
         }
      }

      String exportPackage = attrs.getValue(EXPORT_PACKAGE);
      String importPackage = attrs.getValue(IMPORT_PACKAGE);
      String dynamicImportPackage = attrs.getValue(DYNAMIC_IMPORT_PACKAGE);
      String requireBundle = attrs.getValue(REQUIRE_BUNDLE);

      // The listed flag records whether the bundle was named in the caller's sorted list.
      return new BundleInfo(symbolicName, version, contextPath, dirOrFile,
         vendor, bundleClasspath, exportPackage, importPackage, dynamicImportPackage,
         requireBundle, listed);
   }
}
