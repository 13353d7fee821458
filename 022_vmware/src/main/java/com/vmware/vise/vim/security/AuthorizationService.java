package com.vmware.vise.vim.security;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.vim.security.data.PermissionInfo;
import com.vmware.vise.vim.security.data.PrivilegeInfo;
import com.vmware.vise.vim.security.data.RoleData;
import com.vmware.vise.vim.security.data.RoleProviderData;

import java.net.URI;

/**
 * Service that provides operations for retrieving data related to a 
 * ManagedObjectReference. These operations are executed similarly to how
 *  query operations are executed.
 *
 */
public interface AuthorizationService {

   /**
    * Checks for the privileges specified for each MoRefs one at a time stopping
    * at the first check that resolves to false.
    *
    * @param moRefs MoRefs for which the privileges are checked.
    * @param privIds list of privileges to be checked
    * @return true if the specified privileges exist for the corresponding
    *         MoRef
    * @throws Exception 
    * @deprecated Use {@link #checkDisabledOperations(ManagedObjectReference[], String[])}
    *             
    */
   @Deprecated
   boolean checkPrivileges(ManagedObjectReference[] moRefs,
         String[] privIds) throws Exception;
   
   /**
    * @param moRefs MoRefs for which the privileges are retrieved.
    * @return A list of property values keyed with the privilege Ids and
    *         associated with the corresponding MoRef.
    * @throws Exception
    * @deprecated Use {@link #getDisabledOperations(ManagedObjectReference[])}
    */
   @Deprecated
   PropertyValue[] getPrivileges(ManagedObjectReference[] moRefs) throws Exception;
   
   /**
    * Checks for disabled operations specified for each MoRefs one at a time
    * stopping at the first check that resolves to true.
    *
    * @param moRefs MoRefs for which the operations are checked.
    * @param operations list of operations that should be checked if they are enabled for
    *               the corresponding MoRef
    * @return true if the specified operations are disabled for the corresponding
    *         MoRef
    * @throws Exception 
    */
   boolean checkDisabledOperations(ManagedObjectReference[] moRefs,
         String[] operations) throws Exception;
   
   /**
    * @param moRefs MoRefs for which the disabled operations are retrieved.
    * @return A list of property values keyed with the operationIds and
    *         associated with the corresponding MoRef.
    * @throws Exception
    */
   PropertyValue[] getDisabledOperations(ManagedObjectReference[] moRefs) throws Exception;
   
   /**
    * Retrieve roles info from the user targeted to one of the managed entities
    * specified in the MoRefs array.  All managed entities specified in the MoRefs
    * array should be of the same type.
    *
    * The client application specifies the info data that it requires for the targeted
    * managed entities. The array can contain one
    * or more of the following :
    *
    * "system.read" "system.anonymous" "system.view"
    * "global.settings" "global.licenses" "global.diagnostics"
    * "global.logbook" "global.disableMethods" "global.enableMethods"
    * "global.setCustomField" "global.globalTag" "global.hostProfile" "global.vCenterIPFIX"
    *
    * @param moRef ManagedObjectRefernce the entity for which the roles info are queried
    *
    * @return Array of RoleData objects.
    *
    * @throws Exception
    * @deprecated Use {@link ComponentManagerService} to discover vAPI session service 
    *             which provides methods for retrieving roles.
    */
   @Deprecated
   RoleData[] getRolesInfo(ManagedObjectReference moRef) throws Exception;
   
   /**
    * The client application specifies the info data that it requires for the root folder 
    * managed entity. The PrivilegeInfo array can contain one or more of the following:
    *  [dataCenterCreateVM, datastoreBrowse, datastoreConfigure, datastoreCreate, extensionRegister, 
    *  extensionUnregister, extensionUpdate, globalDiagnostics, globalLicenses, globalLogbook, 
    *  globalSettings, hostProfileView, ipfixConfig, networkConfigure, vCenterLinkMode, virtualMachineConfigSpecName, 
    *  virtualMachineConfigSpecUpgradeVersion, virtualMachineConfigSpecUserConfiguredData, virtualMachineConfigSpecUserName, 
    *  virtualMachineShrinkVirtualDisks]
    *
    *
    * @param moRef Managed Object Reference to be checked against privileges
    * @return the privilege info
    * @throws Exception
    * @deprecated Use {@link ComponentManagerService} to discover vAPI session service 
    *             which provides methods for retrieving system privileges.
    */
   @Deprecated
   PrivilegeInfo getSystemPrivileges(ManagedObjectReference moRef) throws Exception;

   /**
    * The permissions defined on the object and inherited by it, with their roles.
    *
    * @param moRef Managed Object Reference whose permissions are read
    * @return the permissions
    * @throws Exception
    */
   PermissionInfo[] getEntityPermission(ManagedObjectReference moRef) throws Exception;

   /**
    * The providers of roles that the client can manage: the management servers of the session
    * and the global permissions root.
    *
    * @param object the client instance
    * @return the role providers
    */
   RoleProviderData[] getRoleProviders(URI object);
}
