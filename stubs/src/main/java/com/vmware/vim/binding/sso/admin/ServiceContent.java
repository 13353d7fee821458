// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.sso.admin;

public class ServiceContent extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
   private static final long serialVersionUID = 1L;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference sessionManager;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(com.vmware.vim.binding.vmodl.ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference configurationManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getConfigurationManagementService() {
      return configurationManagementService;
   }

   public void setConfigurationManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference configurationManagementService) {
      this.configurationManagementService = configurationManagementService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference computerManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getComputerManagementService() {
      return computerManagementService;
   }

   public void setComputerManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference computerManagementService) {
      this.computerManagementService = computerManagementService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference identitySourceManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getIdentitySourceManagementService() {
      return identitySourceManagementService;
   }

   public void setIdentitySourceManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference identitySourceManagementService) {
      this.identitySourceManagementService = identitySourceManagementService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference lockoutPolicyService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getLockoutPolicyService() {
      return lockoutPolicyService;
   }

   public void setLockoutPolicyService(com.vmware.vim.binding.vmodl.ManagedObjectReference lockoutPolicyService) {
      this.lockoutPolicyService = lockoutPolicyService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference passwordPolicyService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getPasswordPolicyService() {
      return passwordPolicyService;
   }

   public void setPasswordPolicyService(com.vmware.vim.binding.vmodl.ManagedObjectReference passwordPolicyService) {
      this.passwordPolicyService = passwordPolicyService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference principalDiscoveryService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getPrincipalDiscoveryService() {
      return principalDiscoveryService;
   }

   public void setPrincipalDiscoveryService(com.vmware.vim.binding.vmodl.ManagedObjectReference principalDiscoveryService) {
      this.principalDiscoveryService = principalDiscoveryService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference principalManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getPrincipalManagementService() {
      return principalManagementService;
   }

   public void setPrincipalManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference principalManagementService) {
      this.principalManagementService = principalManagementService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference roleManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getRoleManagementService() {
      return roleManagementService;
   }

   public void setRoleManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference roleManagementService) {
      this.roleManagementService = roleManagementService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference systemManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSystemManagementService() {
      return systemManagementService;
   }

   public void setSystemManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference systemManagementService) {
      this.systemManagementService = systemManagementService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference smtpManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getSmtpManagementService() {
      return smtpManagementService;
   }

   public void setSmtpManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference smtpManagementService) {
      this.smtpManagementService = smtpManagementService;
   }

   public com.vmware.vim.binding.vmodl.ManagedObjectReference domainManagementService;

   public com.vmware.vim.binding.vmodl.ManagedObjectReference getDomainManagementService() {
      return domainManagementService;
   }

   public void setDomainManagementService(com.vmware.vim.binding.vmodl.ManagedObjectReference domainManagementService) {
      this.domainManagementService = domainManagementService;
   }
}
