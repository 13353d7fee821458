package com.vmware.vise.extensionfw;

/**
 * Encapsulates details about extension points and the extensions that
 * extend them.
 *
 */
public class CombinedExtensionPointInfo {

   private ExtensionPointInfo _point;
   /**
    * Both fields are null until their setters run. The setter stores the array as given, so later
    * changes by the caller show up here.
    */
   private ExtensionInfo[] _extensions;

   /**
    * Leaves the point and the extensions null.
    */
   public CombinedExtensionPointInfo() {
      super();
   }

   /**
    * Returns extension point information
    *
    * @return extension point information
    */
   public ExtensionPointInfo getPoint() {
      return _point;
   }

   /**
    * Sets extension point information
    *
    * @param extensionPointInfo extension point information
    */
   public void setPoint(ExtensionPointInfo extensionPointInfo) {
      this._point = extensionPointInfo;
   }

   /**
    * Returns the extensions information. These are extensions that extend the
    * extension point specified in {@link #getPoint}.
    *
    * @return extensions information
    */
   public ExtensionInfo[] getExtensions() {
      return _extensions;
   }

   /**
    * Sets the extensions information.
    *
    * @param extensionInfos extensions information
    */
   public void setExtensions(ExtensionInfo[] extensionInfos) {
      this._extensions = extensionInfos;
   }

}
