// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.vim;

public class ServiceInstanceContent extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference rootFolder;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public void setRootFolder(com.vmware.vim.binding.vmodl.ManagedObjectReference rootFolder) {
      this.rootFolder = rootFolder;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference propertyCollector;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }

   public void setPropertyCollector(com.vmware.vim.binding.vmodl.ManagedObjectReference propertyCollector) {
      this.propertyCollector = propertyCollector;
   }

   public com.vmware.vim.binding.vim.AboutInfo about;

   public com.vmware.vim.binding.vim.AboutInfo getAbout() {
      return about;
   }

   public void setAbout(com.vmware.vim.binding.vim.AboutInfo about) {
      this.about = about;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference setting;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSetting() {
      return setting;
   }

   public void setSetting(com.vmware.vim.binding.vmodl.ManagedObjectReference setting) {
      this.setting = setting;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference userDirectory;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getUserDirectory() {
      return userDirectory;
   }

   public void setUserDirectory(com.vmware.vim.binding.vmodl.ManagedObjectReference userDirectory) {
      this.userDirectory = userDirectory;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference sessionManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(com.vmware.vim.binding.vmodl.ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference authorizationManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getAuthorizationManager() {
      return authorizationManager;
   }

   public void setAuthorizationManager(com.vmware.vim.binding.vmodl.ManagedObjectReference authorizationManager) {
      this.authorizationManager = authorizationManager;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference taskManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getTaskManager() {
      return taskManager;
   }

   public void setTaskManager(com.vmware.vim.binding.vmodl.ManagedObjectReference taskManager) {
      this.taskManager = taskManager;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference eventManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getEventManager() {
      return eventManager;
   }

   public void setEventManager(com.vmware.vim.binding.vmodl.ManagedObjectReference eventManager) {
      this.eventManager = eventManager;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference customFieldsManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getCustomFieldsManager() {
      return customFieldsManager;
   }

   public void setCustomFieldsManager(com.vmware.vim.binding.vmodl.ManagedObjectReference customFieldsManager) {
      this.customFieldsManager = customFieldsManager;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference extensionManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getExtensionManager() {
      return extensionManager;
   }

   public void setExtensionManager(com.vmware.vim.binding.vmodl.ManagedObjectReference extensionManager) {
      this.extensionManager = extensionManager;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference localizationManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getLocalizationManager() {
      return localizationManager;
   }

   public void setLocalizationManager(com.vmware.vim.binding.vmodl.ManagedObjectReference localizationManager) {
      this.localizationManager = localizationManager;
   }
}
