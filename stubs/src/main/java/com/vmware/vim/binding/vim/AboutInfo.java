// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class AboutInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String fullName;

   public String getFullName() {
      return fullName;
   }

   public void setFullName(String fullName) {
      this.fullName = fullName;
   }

   public String vendor;

   public String getVendor() {
      return vendor;
   }

   public void setVendor(String vendor) {
      this.vendor = vendor;
   }

   public String version;

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String build;

   public String getBuild() {
      return build;
   }

   public void setBuild(String build) {
      this.build = build;
   }

   public String localeVersion;

   public String getLocaleVersion() {
      return localeVersion;
   }

   public void setLocaleVersion(String localeVersion) {
      this.localeVersion = localeVersion;
   }

   public String localeBuild;

   public String getLocaleBuild() {
      return localeBuild;
   }

   public void setLocaleBuild(String localeBuild) {
      this.localeBuild = localeBuild;
   }

   public String osType;

   public String getOsType() {
      return osType;
   }

   public void setOsType(String osType) {
      this.osType = osType;
   }

   public String productLineId;

   public String getProductLineId() {
      return productLineId;
   }

   public void setProductLineId(String productLineId) {
      this.productLineId = productLineId;
   }

   public String apiType;

   public String getApiType() {
      return apiType;
   }

   public void setApiType(String apiType) {
      this.apiType = apiType;
   }

   public String apiVersion;

   public String getApiVersion() {
      return apiVersion;
   }

   public void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }

   public String instanceUuid;

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String instanceUuid) {
      this.instanceUuid = instanceUuid;
   }

   public String licenseProductName;

   public String getLicenseProductName() {
      return licenseProductName;
   }

   public void setLicenseProductName(String licenseProductName) {
      this.licenseProductName = licenseProductName;
   }

   public String licenseProductVersion;

   public String getLicenseProductVersion() {
      return licenseProductVersion;
   }

   public void setLicenseProductVersion(String licenseProductVersion) {
      this.licenseProductVersion = licenseProductVersion;
   }
}
