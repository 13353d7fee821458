/*
 * Serves privilege, role and permission properties for inventory objects, plus the list of role
 * providers for a client instance. Each entity method first asks
 * VCAuthorizationUtil.useLegacyPermissionsCheck: when it says yes, data is read from the server's
 * vim AuthorizationManager and converted into PrivilegeData, RoleData or PermissionInfo; otherwise
 * the call is passed unchanged to the AuthorizationServicePropertyAdapter. Privilege lists are
 * cached in the user session, in a map keyed by the GUID of a linked group's startup service and
 * guarded by a session lock object. Role providers are built from every VC service of every linked
 * group.
 */
package com.vmware.vise.vim.security.impl;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.Permission;
import com.vmware.vim.binding.vim.AuthorizationManager.Privilege;
import com.vmware.vim.binding.vim.AuthorizationManager.Role;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.accesscontrol.impl.AuthorizationServicePropertyAdapter;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.PermissionInfo;
import com.vmware.vise.vim.security.data.PrivilegeData;
import com.vmware.vise.vim.security.data.PrivilegeInfo;
import com.vmware.vise.vim.security.data.RoleData;
import com.vmware.vise.vim.security.data.RoleProviderData;
import com.vmware.vise.vim.security.util.VCAuthorizationUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Provides authorization service properties for inventory objects.
 *
 * @deprecated this class is part of the legacy permissions API; non-legacy
 * objects are delegated to the AuthorizationService property adapter.
 */
@Deprecated
public class LegacyAuthorizationServicePropertyProvider implements
        PropertyProviderBean {

    /**
     * Used only when a role lookup fails while building a PermissionInfo label.
     */
    private static final Log _logger =
            LogFactory.getLog(LegacyAuthorizationServicePropertyProvider.class);

    /**
     * Session key for the lock object; code synchronizes on it before reading or filling the
     * cached privilege map.
     */
    @Deprecated
    public static final String PRIVILEGE_INFO_SYNC = "PRIVILEGE_INFO_SYNC";

    /**
     * Session data key holding the map from startup service GUID to that service's privilege
     * array.
     */
    @Deprecated
    public static final String PRIVILEGE_INFO = "PRIVILEGE_INFO";

    /**
     * Used only by getAuthzRoleProvider, to read the root node's grantedPrivileges property.
     */
    private final QueryExecutor _queryExecutor;
    /**
     * Receives every call whose entity fails the legacy permissions check.
     */
    private final AuthorizationServicePropertyAdapter _authzPropAdapter;

    public LegacyAuthorizationServicePropertyProvider(
            QueryExecutor queryExecutor,
            AuthorizationServicePropertyAdapter authzPropAdapter) {
        _queryExecutor = queryExecutor;
        _authzPropAdapter = authzPropAdapter;
    }

    /**
     * Returns the privilege list of the entity's server, together with localized text for each
     * privilege and privilege group. An entity whose server GUID has no linked group gets empty
     * arrays, because the helper returns a zero-length privilege array.
     */
    @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,"
            + "Folder,"
            + "Datacenter,ComputeResource,HostSystem,VirtualMachine,"
            + "VirtualApp,ClusterComputeResource,"
            + "ResourcePool,Network,DistributedVirtualPortgroup,Datastore,"
            + "StoragePod,OpaqueNetwork")
    public PrivilegeInfo getSystemPrivileges(ManagedObjectReference entity)
            throws Exception {
        PrivilegeInfo result = new PrivilegeInfo();

        if (VCAuthorizationUtil.useLegacyPermissionsCheck(entity)) {
            List<String> localizationKeys = new ArrayList<>();

            AuthorizationManager.Privilege[] privileges = getSystemPrivileges(entity.getServerGuid());
            PrivilegeData[] privilegeData = new PrivilegeData[privileges.length];
            int index = 0;
            for (Privilege privilege : privileges) {
                // Keys are gathered for every privilege and its group so a single localization
                // call can resolve them all afterwards.
                AuthorizationUtil.addPrivilegeLocalizationKeys(privilege.privId, localizationKeys);
                AuthorizationUtil.addGroupLocalizationKeys(privilege.privGroupName, localizationKeys);
                privilegeData[index++] = createPrivilegeData(privilege);
            }

            // The null argument array means the messages are resolved without parameters.
            result.properties = LocalizationUtil.getLocalizedMessage(localizationKeys.toArray(new String[0]),
                    (KeyAnyValue[][]) null);
            result.privilegeData = privilegeData;
        } else {
            result = _authzPropAdapter.getSystemPrivileges(entity);
        }
        return result;
    }

    /**
     * Creates a {@link PrivilegeData} object based on a {@link Privilege}
     *
     * @param privilege
     *            the privilege object
     * @return {@link PrivilegeData} object.
     */
    private PrivilegeData createPrivilegeData(Privilege privilege) {
        PrivilegeData privilegeData = new PrivilegeData();
        privilegeData.name = privilege.getName();
        privilegeData.onParent = privilege.isOnParent();
        // No description is set; the localized text is returned separately in
        // PrivilegeInfo.properties.
        privilegeData.description = null;
        privilegeData.id = privilege.getPrivId();
        privilegeData.group = privilege.getPrivGroupName();
        return privilegeData;
    }

    /**
     * Converts the server's roles into RoleData in the same order they are returned, or delegates
     * for non-legacy entities.
     */
    @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,"
            + "Folder,"
            + "Datacenter,ComputeResource,HostSystem,VirtualMachine,"
            + "VirtualApp,ClusterComputeResource,"
            + "ResourcePool,Network,DistributedVirtualPortgroup,Datastore,"
            + "StoragePod,OpaqueNetwork")
    public RoleData[] getRolesInfo(ManagedObjectReference entity)
            throws Exception {
        RoleData[] roleDataArray = null;
        if (VCAuthorizationUtil.useLegacyPermissionsCheck(entity)) {
            Role[] dtoRoles = VCAuthorizationUtil.getRoles(entity.getServerGuid(), true);
            roleDataArray = new RoleData[dtoRoles.length];
            for (int i = 0; i < dtoRoles.length; i++) {
                roleDataArray[i] = createRoleData(dtoRoles[i]);
            }
        } else {
            roleDataArray = _authzPropAdapter.getRolesInfo(entity);
        }

        return roleDataArray;
    }

    /**
     * Copies id, name, system flag and privilege ids. When the role has no Description, label and
     * summary become empty strings rather than null.
     */
    private RoleData createRoleData(Role dtoRole) {
        RoleData roleData = new RoleData();
        roleData.id = dtoRole.getRoleId();
        roleData.name = dtoRole.getName();
        roleData.system = dtoRole.isSystem();
        roleData.privilegeIds = dtoRole.getPrivilege();
        Description privSetDescription = dtoRole.getInfo();
        if (privSetDescription != null) {
            roleData.label = privSetDescription.getLabel();
            roleData.summary = privSetDescription.getSummary();

        } else {
            roleData.label = "";
            roleData.summary = "";
        }
        roleData.tenant = null;

        return roleData;
    }

    /**
     * Lists the entity's permissions for the legacy path, using the AuthorizationManager taken
     * from the service content of the entity's own server.
     */
    @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,"
            + "Folder,"
            + "Datacenter,ComputeResource,HostSystem,VirtualMachine,"
            + "VirtualApp,ClusterComputeResource,"
            + "ResourcePool,Network,DistributedVirtualPortgroup,Datastore,"
            + "StoragePod,OpaqueNetwork")
    public PermissionInfo[] getEntityPermission(ManagedObjectReference entity)
            throws Exception {
        PermissionInfo[] permissionInfoArray = null;

        if (VCAuthorizationUtil.useLegacyPermissionsCheck(entity)) {
            List<PermissionInfo> permissionList = new ArrayList<>();

            String serverGuid = entity.getServerGuid();
            ServiceInstanceContent serviceContent = VimSessionUtil.getService(serverGuid).getServiceInstanceContent();
            AuthorizationManager authzMgr = ManagedObjectUtil.getManagedObject(serviceContent.authorizationManager);

            // Passing true also returns permissions inherited from parent entities, not only those
            // set directly on this one.
            Permission[] perms = authzMgr.retrieveEntityPermissions(entity, true);
            for (Permission perm : perms) {
                PermissionInfo permissionInfo = getPermissionInfo(perm);
                permissionList.add(permissionInfo);
            }

            permissionInfoArray = ArrayUtil.toArray(permissionList, PermissionInfo.class);
        } else {
            permissionInfoArray = _authzPropAdapter.getEntityPermission(entity);
        }
        return permissionInfoArray;
    }

    /**
     * Wraps one permission with the label of its role. If the role lookup throws, the failure is
     * logged and the label stays unset, but the permission is still returned.
     */
    private PermissionInfo getPermissionInfo(Permission perm) {
        PermissionInfo permInfo = new PermissionInfo();
        PermissionData permData = VCAuthorizationUtil.toPermissionData(perm);

        try {
            Role role = VCAuthorizationUtil.getRole(perm.roleId, perm.entity.getServerGuid());
            permInfo.label = role.info.label;
        } catch (Exception ex) {
            _logger.warn("Failed to retrieve role information:", ex);
        }
        permInfo.permission = permData;

        return permInfo;
    }

    /**
     * Builds one provider per VC service across all linked groups; the entity URI is not read.
     * With no groups the result is an empty array.
     */
    @type("vsphere:vSphereClientInstance")
    public RoleProviderData[] getRoleProviders(URI entity) {
        List<RoleProviderData> providerList = new LinkedList<>();

        // get all VC services
        LinkedVcGroup[] vcGroups = VimSessionUtil
                .getLinkedVcGroupRegistry().getLinkedVcGroups();
        for (LinkedVcGroup group : vcGroups) {
            Collection<VcService> vcServices = group.getVcServices();
            for (VcService service : vcServices) {
                // The root folder reference identifies the provider and supplies the server GUID
                // used for its display name.
                ManagedObjectReference rootMoRef = service.getServiceInstanceContent().rootFolder;
                RoleProviderData provider = new RoleProviderData();
                provider.label = VcServiceUtil.getServiceName(rootMoRef.getServerGuid());
                provider.version = service.getServiceVersion();
                provider.provider = rootMoRef;
                providerList.add(provider);
            }
        }

        return providerList.toArray(new RoleProviderData[providerList.size()]);
    }

    /**
     * Method returns null if an exception is thrown or no privileges are
     * granted on the root node. Otherwise, fresh RoleProviderData is created
     * and returned.
     */
    private RoleProviderData getAuthzRoleProvider() {

        URI authzService = AuthorizationObjectUtil.ROOT_NODE_URI;

        RoleProviderData provider = null;

        try {
            // A non-empty grantedPrivileges array on the root node is what makes the authorization
            // service appear as a provider.
            String[] privileges = (String[]) _queryExecutor.getProperty(
                    authzService, "grantedPrivileges");

            if (!ArrayUtil.isNullOrEmpty(privileges)) {
                provider = new RoleProviderData();
                provider.label = VimServicesVsphereUtil
                        .getLocalizedString("AuthzService.roleProvider");
                provider.provider = authzService;
            }
        } catch (Exception e) {
            /* Do not show vSphere provider on exception. */
        }
        return provider;
    }

    /**
     * Looks up privileges through the linked group's startup service, so all services in one group
     * share a single cached list. Example: services A and B in one group with A as startup; a
     * request for a B entity returns the list fetched from A and stored under A's GUID.
     */
    private AuthorizationManager.Privilege[] getSystemPrivileges(
            String serviceGuid) throws Exception {
        LinkedVcGroup group = VimSessionUtil.getLinkedVcGroupRegistry()
                .getLinkedGroupByServiceUuid(serviceGuid);
        if (group == null) {
            return new AuthorizationManager.Privilege[0];
        }

        VcService vcService = group.getStartUpVcService();

        // Holding the session lock makes concurrent requests in one session share a single map and
        // fetch a service's list at most once.
        synchronized (SessionUtil.getSyncObject(PRIVILEGE_INFO_SYNC, null)) {
            Map<String, AuthorizationManager.Privilege[]> privsMap =
                    (Map<String, AuthorizationManager.Privilege[]>) SessionUtil.getData(PRIVILEGE_INFO);
            // The first request in a session creates the map and stores it before any lookup.
            if (privsMap == null) {
                privsMap = new HashMap<>();
                SessionUtil.setData(PRIVILEGE_INFO, privsMap);
            }

            AuthorizationManager.Privilege[] privileges =
                    privsMap.get(vcService.getServiceGuid());
            // A cached array is returned without a remote call; nothing here removes entries, so
            // the list lasts as long as the session data.
            if (privileges != null) {
                return privileges;
            }

            ServiceInstanceContent serviceContent = vcService.getServiceInstanceContent();
            ManagedObjectReference authzMgrRef = serviceContent.getAuthorizationManager();
            AuthorizationManager authorizationManager =
                    ManagedObjectUtil.getManagedObject(authzMgrRef);

            // Fetched from the server only on a cache miss, then stored under the startup service
            // GUID.
            privileges = authorizationManager.getPrivilegeList();
            privsMap.put(vcService.getServiceGuid(), privileges);
            return privileges;
        }
    }
}
