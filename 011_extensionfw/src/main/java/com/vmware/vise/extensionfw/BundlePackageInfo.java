package com.vmware.vise.extensionfw;

import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a package information reflecting the meta data in a JAR file
 * MANIFEST.MF.
 */

public class BundlePackageInfo {

   private static final Log _logger = LogFactory.getLog(BundlePackageInfo.class);
   private static final String EXPORT_PACKAGE = "Export-Package";
   private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName";
   private Set<String> _exportPackages; // list of exported packages
   private Set<String> _importPackages;
   private String _bundleSymbolicName;

   /**
    * Only the symbolic name and export packages are read from the manifest, so getImportPackages()
    * returns null for instances built here. The BundleInfo constructor gives an empty set instead.
    */
   public BundlePackageInfo(Manifest mf) {

      Attributes attributes = mf.getMainAttributes();
      // With no main attributes, every field stays null.
      if (attributes == null) {
         return;
      }
      _bundleSymbolicName = attributes.getValue(BUNDLE_SYMBOLIC_NAME);
      String packagesStr = attributes.getValue(EXPORT_PACKAGE);
      _exportPackages = extractPackages(packagesStr);
   }

   public BundlePackageInfo(BundleInfo bundleInfo) {
      // use bundle id
      _bundleSymbolicName = bundleInfo.getId();
      _exportPackages = extractPackages(bundleInfo.getExportPackage());
      _importPackages = extractPackages(bundleInfo.getImportPackage());
   }

   public Set<String> getExportPackages() {
      return _exportPackages;
   }

   public Set<String> getImportPackages() {
      return _importPackages;
   }

   public String getBundleSymbolicName() {
      return _bundleSymbolicName;
   }

   /*
    * Splits a comma separated packages list, skipping the quoted parameter
    * values that follow a ';'.
    */
   private Set<String> extractPackages(String packagesStr) {
      // A null list yields an empty set rather than null. Duplicate names collapse into one entry,
      // and order is not kept.
      Set<String> packages = new HashSet<String>();
      if (packagesStr == null) {
         return packages;
      }

      char packagesChars[] = packagesStr.toCharArray();
      StringBuffer packageBuffer = new StringBuffer();
      int i = 0;
      // Everything from a ';' up to the next ',' outside quotes is skipped as parameter text. For
      // example, a.b;version="[1,2)",c.d gives {a.b, c.d}, and the comma inside the quotes never
      // splits. If a quote is left unclosed, an error is logged and scanning stops; only
      // packages added before that point are kept.
      while (i < packagesChars.length) {
         if (packagesChars[i] == ',') {
            packages.add(normalizePackage(packageBuffer.toString()));
            packageBuffer.setLength(0);
            i++;
            continue;
         } else if (packagesChars[i] == ';') {
            // parameters follow, skip them up to the next ',' outside quotes
            boolean inQuotes = false;
            i++;
            while (i < packagesChars.length && (inQuotes || packagesChars[i] != ',')) {
               if (packagesChars[i] == '"') {
                  inQuotes = !inQuotes;
               }
               i++;
            }
            if (inQuotes) {
               _logger.error("Invalid packages list in MANIFEST.MF of bundle: "
                     + _bundleSymbolicName + "\n" + packagesStr);
               packageBuffer.setLength(0); // reset bundle string
               break;
            }
         } else {
            packageBuffer.append(packagesChars[i]);
            i++;
         }
      }
      // The last entry has no trailing comma, so it is added here.
      if (packageBuffer.length() > 0) {
         packages.add(normalizePackage(packageBuffer.toString()));
      }
      return packages;
   }

   // Manifest entries may span multiple lines, so normalize the package name
   // for any such characters.
   private String normalizePackage(String name) {
      // Only spaces and '\n' are removed; other whitespace is left in the name.
      return name.replace(" ", "").replace("\n", "");
   }
}
