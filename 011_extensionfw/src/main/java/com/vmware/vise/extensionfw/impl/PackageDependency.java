package com.vmware.vise.extensionfw.impl;

/**
 * A dependency of a plugin package on another package, as declared in its manifest.
 */
public class PackageDependency {
   /**
    * The id of the required package.
    */
   public String id;
   /**
    * The required version, or null for any version.
    */
   public String version;
   /**
    * How the version is matched: equal, greaterThan, greaterOrEqual, lessThan or lessOrEqual.
    */
   public String matchPolicy;

   @Override
   public String toString() {
      return id + " " + matchPolicy + " " + version;
   }
}
