package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

import java.io.File;

/**
 * Information about OSGi bundle.
 */
public class BundleInfo {

   /**
    * All fields are final and set only by the constructors, so an instance never changes after
    * creation.
    */
   private final String _id;
   private final String _version;
   private String _contextPath;
   private final File _location;
   private final String _bundleVendor;
   private final String _bundleClasspath;
   private final String _exportPackage;
   private final String _importPackage;
   private final String _dynamicImportPackage;
   private final String _requireBundle;
   /**
    * The short constructor always leaves this false, so only callers of the full constructor can
    * mark a bundle as sorted.
    */
   private final boolean _sorted;

   /**
    * Creates new instance of {@link BundleInfo} with given arguments.
    *
    * @param id bundle symbolic name
    * @param version bundle version
    * @param contextPath bundle context path
    * @param location bundle file location in file system
    * @param bundleVendor bundle vendor
    * @param bundleClasspath bundle classpath
    * @param exportPackage bundle export package
    * @param importPackage bundle import package
    * @param dynamicImportPackage bundle dynamic import package
    * @param requireBundle bundle require-bundle
    * @param sorted sorted flag of the bundle
    */
   public BundleInfo(String id, String version, String contextPath,
         File location, String bundleVendor, String bundleClasspath,
         String exportPackage, String importPackage, String dynamicImportPackage,
         String requireBundle, boolean sorted) {
      _id = id;
      _version = version;
      _contextPath = contextPath;
      _location = location;
      _bundleVendor = bundleVendor;
      _bundleClasspath = bundleClasspath;
      _exportPackage = exportPackage;
      _importPackage = importPackage;
      _dynamicImportPackage = dynamicImportPackage;
      _requireBundle = requireBundle;
      _sorted = sorted;
   }

   /**
    * Creates new instance of {@link BundleInfo} with given arguments, with
    * null value for {@link #_bundleVendor}, {@link #_bundleClasspath},
    * {@link #_dynamicImportPackage} and {@link #_requireBundle}, and false
    * for {@link #_sorted}.
    *
    * @param id bundle symbolic name
    * @param version bundle version
    * @param contextPath bundle context path
    * @param location bundle file location in file system
    * @param exportPackage bundle export package
    * @param importPackage bundle import package
    */
   public BundleInfo(String id, String version, String contextPath,
         File location, String exportPackage, String importPackage) {
      // Argument order matters: the first two nulls fill vendor and classpath ahead of the export
      // and import packages. The last two nulls fill dynamic import and require-bundle.
      this(id, version, contextPath, location, null, null, exportPackage, importPackage, null, null, false);
   }

   /**
    * Returns the flag exactly as it was given. Nothing in this class computes or checks it.
    */
   public boolean isSorted() {
      return _sorted;
   }

   /**
    * Gets the bundle symbolic name.
    */
   public String getId() {
      return _id;
   }

   /**
    * Gets the bundle version.
    */
   public String getVersion() {
      return _version;
   }

   /**
    * Gets the bundle application context path.
    *
    * @return context path
    */
   public String getContextPath() {
      return _contextPath;
   }

   public void setContextPath(String contextPath) {
      _contextPath = contextPath;
   }

   /**
    * Gets the bundle location on the file system.
    *
    * @return bundle file location
    */
   public File getLocation() {
      return _location;
   }

   /**
    * Gets the bundle exported OSGi packages - its
    * Manifest-Version.Export-Package entry.
    *
    * @return export package
    */
   public String getExportPackage() {
      return _exportPackage;
   }

   /**
    * Gets the bundle imported OSGi packages - its
    * Manifest-Version.Import-Package entry.
    *
    * @return import package
    */
   public String getImportPackage() {
      return _importPackage;
   }

   /**
    * Gets the bundle dynamic imported OSGi packages - its
    * Manifest-Version.DynamicImport-Package entry.
    *
    * @return dynamic import package
    */
   public String getDynamicImportPackage() {
      return _dynamicImportPackage;
   }

   /**
    * Gets the bundle vendor - its Manifest-Version.Bundle-Vendor entry.
    *
    * @return bundle vendor
    */
   public String getBundleVendor() {
      return _bundleVendor;
   }

   /**
    * Gets the bundle classpath - its Manifest-Version.Bundle-Classpath entry.
    *
    * @return bundle classpath
    */
   public String getBundleClasspath() {
      return _bundleClasspath;
   }

   /**
    * Gets the bundle required bundle list -
    * its Manifest-Version.Require-Bundle entry.
    *
    * @return bundle require bundle list
    */
   public String getRequireBundle() {
      return _requireBundle;
   }

   /**
    * Gets the versioned reference for this bundle.
    */
   public IdVersionPair getBundleRef() {
      // Builds a new pair from id and version on every call, so each caller gets its own object.
      return new IdVersionPair(getId(), getVersion());
   }

   @Override
   public String toString() {
      // Only seven of the eleven fields are printed. The location must be non-null here, since its
      // absolute path is read.
      return String.format(
            "Bundle: id:%s, version:%s, contextPath:%s, location:%s, exportPackage:%s, importPackage:%s, isSorted:%s",
            _id,
            _version,
            _contextPath,
            _location.getAbsolutePath(),
            _exportPackage,
            _importPackage,
            _sorted);
   }

}
