/*
 * Record of one extension that could not be converted. It holds the extension text, an optional
 * object type, a message and an error code. Identity, hashing and ordering all use only the
 * extension text and the object type, so two records that differ only in message or code count as
 * the same entry.
 */
package com.vmware.h5.sdk.plugin.migration;

import com.vmware.h5.sdk.plugin.migration.utils.PluginMigrationUtils;
import com.vmware.vise.plugin.manifest.model.object.ObjectType;

public class UnsupportedExtensionInfo implements Comparable<UnsupportedExtensionInfo> {

   private String extensionInfo;
   private ObjectType objectType;
   private String message;
   private String errorCode;

   /**
    * Leaves objectType null, for extensions that have no object type.
    */
   public UnsupportedExtensionInfo(final String extensionInfo, final String message, final String errorCode) {
      this.extensionInfo = extensionInfo;
      this.message = message;
      this.errorCode = errorCode;
   }

   public UnsupportedExtensionInfo(final String extensionInfo, final ObjectType objectType, final String message, final String errorCode) {
      this.extensionInfo = extensionInfo;
      this.objectType = objectType;
      this.message = message;
      this.errorCode = errorCode;
   }

   public String getExtensionInfo() {
      return extensionInfo;
   }

   public void setExtensionInfo(String extensionInfo) {
      this.extensionInfo = extensionInfo;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   /**
    * Equal only when the argument's extensionInfo is non-null and matches this one's, and the
    * object types are the same reference. Two records that both have null extensionInfo are not
    * equal.
    */
   @Override
   public boolean equals(final Object o) {
      if(o instanceof UnsupportedExtensionInfo) {
         UnsupportedExtensionInfo unsupportedExtensionInfo = (UnsupportedExtensionInfo) o;

         return unsupportedExtensionInfo.extensionInfo != null &&
               unsupportedExtensionInfo.extensionInfo.equals(this.extensionInfo) &&
               unsupportedExtensionInfo.objectType == this.objectType;
      }

      return  false;
   }

   /**
    * Computes 31*(1+h1), then multiplies by (1+h2), with int overflow wrapping. A null or empty
    * extensionInfo uses 1, and so does a null objectType. With both missing, the result is
    * 31+31=62, then 62+62=124.
    */
   @Override
   public int hashCode() {
      int hash = 31;

      hash += hash * (PluginMigrationUtils.isStringEmpty(this.extensionInfo) ?
            1 : this.extensionInfo.hashCode());
      hash += hash * (this.objectType == null ? 1 : this.objectType.hashCode());

      return hash;
   }

   /**
    * Sorts a null argument first, then null extensionInfo before non-null, then extensionInfo by
    * natural String order. Ties are broken by object type, with null first and otherwise by enum
    * constant name.
    */
   @Override
   public int compareTo(final UnsupportedExtensionInfo unsupportedExtensionInfo) {
      if(unsupportedExtensionInfo == null)
         return 1;

      if(this.extensionInfo == null && unsupportedExtensionInfo.extensionInfo != null)
         return -1;

      if(this.extensionInfo != null && unsupportedExtensionInfo.extensionInfo == null)
         return 1;

      if((this.extensionInfo != null && unsupportedExtensionInfo.extensionInfo != null)
            && this.extensionInfo.compareTo(unsupportedExtensionInfo.extensionInfo) != 0)
         return this.extensionInfo.compareTo(unsupportedExtensionInfo.extensionInfo);


      if(this.objectType == null && unsupportedExtensionInfo.objectType != null)
         return -1;

      if(this.objectType != null && unsupportedExtensionInfo.objectType == null)
         return 1;

      if(this.objectType != null && unsupportedExtensionInfo.objectType != null)
         return this.objectType.name().compareTo(unsupportedExtensionInfo.objectType.name());

      return 0;
   }
}
