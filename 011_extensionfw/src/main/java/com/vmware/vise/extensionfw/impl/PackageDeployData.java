/*
 * Holds what is needed to deploy one plugin package: its parsed manifest, its bundle list and its
 * directory. A PluginPackageInfo is built from the manifest the first time it is asked for, then
 * cached, so getPackageRef and getPackageInfo always read the same object.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.PluginPackageInfo;
import com.vmware.vise.util.IdVersionPair;

import java.io.File;
import java.util.List;

/**
 * Compacts and organizes information needed to deploy a single plugin package.
 */
public class PackageDeployData {
   
   private PackageManifest _manifest;
   private List<BundleInfo> _bundlesInfo;
   private File _packageDir;
   /**
    * Stays null until the first getPackageInfo call builds it.
    */
   private PluginPackageInfo _packageInfo;

   public PackageDeployData(PackageManifest manifest, List<BundleInfo> bundlesInfo, File packageDir) {
      _manifest = manifest;
      _bundlesInfo = bundlesInfo;
      _packageDir = packageDir;
   }

   public PackageManifest getManifest() {
      return _manifest;
   }

   public List<BundleInfo> getBundlesInfo() {
      return _bundlesInfo;
   }

   public File getPackageDir() {
      return _packageDir;
   }

   public IdVersionPair getPackageRef() {
      // The first call here builds the cached package info, so the manifest must already be
      // non-null.
      return getPackageInfo().getPackageRef();
   }

   public PluginPackageInfo getPackageInfo() {
      if (_packageInfo == null) {
         // The info is built only once, so manifest fields reassigned after this point are not
         // reflected in it.
         _packageInfo = new PluginPackageInfo(getPackageDir());
         _packageInfo.setId(_manifest.packageId);
         _packageInfo.setVersion(_manifest.version);
         _packageInfo.setName(_manifest.name);
         _packageInfo.setVendor(_manifest.vendor);
         _packageInfo.setDescription(_manifest.description);
         _packageInfo.setMetadata(_manifest.metadata);
      }
      return _packageInfo;
   }
}
