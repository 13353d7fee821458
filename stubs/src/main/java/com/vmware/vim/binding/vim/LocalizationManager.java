// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface LocalizationManager extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vim.LocalizationManager.MessageCatalog[] getCatalog();
   public static class MessageCatalog extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String moduleName;

      public String getModuleName() {
         return moduleName;
      }

      public void setModuleName(String moduleName) {
         this.moduleName = moduleName;
      }

      public String catalogName;

      public String getCatalogName() {
         return catalogName;
      }

      public void setCatalogName(String catalogName) {
         this.catalogName = catalogName;
      }

      public String locale;

      public String getLocale() {
         return locale;
      }

      public void setLocale(String locale) {
         this.locale = locale;
      }

      public String catalogUri;

      public String getCatalogUri() {
         return catalogUri;
      }

      public void setCatalogUri(String catalogUri) {
         this.catalogUri = catalogUri;
      }

      public java.util.Calendar lastModified;

      public java.util.Calendar getLastModified() {
         return lastModified;
      }

      public void setLastModified(java.util.Calendar lastModified) {
         this.lastModified = lastModified;
      }

      public String md5sum;

      public String getMd5sum() {
         return md5sum;
      }

      public void setMd5sum(String md5sum) {
         this.md5sum = md5sum;
      }

      public String version;

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
