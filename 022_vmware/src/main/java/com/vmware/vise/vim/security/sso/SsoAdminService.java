package com.vmware.vise.vim.security.sso;

import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.sso.admin.ComputerManagementService;
import com.vmware.vim.binding.sso.admin.DomainManagementService;
import com.vmware.vim.binding.sso.admin.IdentitySourceManagementService;
import com.vmware.vim.binding.sso.admin.LockoutPolicyService;
import com.vmware.vim.binding.sso.admin.PasswordPolicyService;
import com.vmware.vim.binding.sso.admin.PrincipalDiscoveryService;
import com.vmware.vim.binding.sso.admin.PrincipalManagementService;
import com.vmware.vim.binding.sso.admin.RoleManagementService;
import com.vmware.vim.binding.sso.admin.SmtpManagementService;
import com.vmware.vim.binding.sso.admin.SystemManagementService;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

/**
 * Provides access to the functionality provided by SSO AdminService
 *
 */
public interface SsoAdminService {

   /**
    * @return ConfigurationManagementService.
    * ConfigurationManagementService allows global configuration management.
    * @throws SsoServiceException
    */
   public ConfigurationManagementService getConfigurationManagementService() throws SsoServiceException;

   /**
    * @return DomainManagementService.
    * For identity source management use IdentitySourceManagementService.
    * @throws SsoServiceException
    */
   @Deprecated
   public DomainManagementService getDomainManagementService() throws SsoServiceException;

   /**
    * @return ComputerManagementService, the computers joined to the SSO domain.
    * @throws SsoServiceException
    */
   public ComputerManagementService getComputerManagementService() throws SsoServiceException;

   /**
    * @return IdentitySourceManagementService
    * @throws SsoServiceException
    */
   public IdentitySourceManagementService getIdentitySourceManagementService() throws SsoServiceException;

   /**
    * @return PasswordPolicyService.
    * PasswordPolicyService allows password policy management.
    * @throws SsoServiceException
    */
   public PasswordPolicyService getPasswordPolicyService() throws SsoServiceException;

   /**
    * @return PrincipalDiscoveryService.
    * @throws SsoServiceException
    */
   public PrincipalDiscoveryService getPrincipalDiscoveryService() throws SsoServiceException;

   /**
    * @return PrincipalManagementService.
    * PrincipalManagementService allows local principal management.
    * @throws SsoServiceException
    */
   public PrincipalManagementService getPrincipalManagementService() throws SsoServiceException;

   /**
    * @return RoleManagementService.
    * The role manager allows local role management.
    * @throws SsoServiceException
    */
   public RoleManagementService getRoleManagementService() throws SsoServiceException;

   /**
    * @return SmtpManagementService.
    * The SMTP manager allows SMTP management.
    * @throws SsoServiceException
    */
   public SmtpManagementService getSmtpManagementService() throws SsoServiceException;

   /**
    * @return LockoutPolicyService.
    * LockoutPolicyService allows lockout policy management.
    * @throws SsoServiceException
    */
   public LockoutPolicyService getLockoutPolicyService() throws SsoServiceException;

   /**
    * @return SystemManagementService.
    * SystemManagementService allows Health check and other System Management operations.
    * @throws SsoServiceException
    */
   public SystemManagementService getSystemManagementService() throws SsoServiceException;

   /**
    * Converts a managed object reference to a managed object.
    *
    * @param moClass
    *           the managed object type
    * @param moRef
    *           the managed object reference
    * @return a managed object of the specified class
    * @throws SsoServiceException
    */
   public <T extends ManagedObject> T getManagedObject(Class<T> moClass, ManagedObjectReference moRef) throws SsoServiceException;

   /** Termination of the SSO session */
   public void logout() throws SsoServiceException;

}
