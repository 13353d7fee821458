package com.vmware.vise.vim.security.util;

import com.vmware.cis.authz.PermissionTypes.Info;
import com.vmware.cis.authz.Principal;
import com.vmware.cis.authz.Principal.Type;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.AuthorizationManager.Permission;
import com.vmware.vim.binding.vim.AuthorizationManager.Role;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationService;
import com.vmware.vise.vim.security.data.PermissionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authorization related utility methods to Role, Permission.
 */
public class VCAuthorizationUtil {
   private static final Log _logger = LogFactory.getLog(VCAuthorizationUtil.class);

   // Session key for caching the Role information from different vCenter servers.
   // Use the "force refresh" flag to bypass the cache all together.
   /** @deprecated */ @Deprecated
   public static final String ROLE_INFO = "ROLE_INFO";
   /** @deprecated */ @Deprecated
   public static final String ROLE_INFO_SYNC = "ROLE_INFO_SYNC";

   private static final Version LEGACY_VERSION = new Version("5.5");
   private static final String PERMISSION_MODE_CACHE_KEY = "permission.mode.cache.key";
   private static final String PERMISSION_MODE_CONFIG_KEY = "permissions.mode";
   private static ConfigurationService configurationService = null;

   /**
    * Sets the configuration service.
    * @param configService   service for accessing configuration properties.
    */
   public static void setConfigurationService(ConfigurationService configService) {
      configurationService = configService;
   }

   private enum PermissionMode {
      /** Automatically decide the permission mode from VC version */
      auto,
      /** Force Legacy permission mode */
      legacy,
      /** Force AuthZ permission mode */
      authz
   }

   /**
    * Gets an array of the {@link Role}'s defined on the server identified by the passed UUID.
    * The roles are cached in the session per linked group.
    *
    * @param serviceUuid
    *       UUID of the server from which to get the roles
    * @param forceRefresh
    *       if true, the roles are fetched from the server even when cached
    *
    * @return an array of the {@link Role}'s defined on the server identified by the passed UUID
    */
   /** @deprecated */ @Deprecated
   public static Role[] getRoles(String serviceUuid, boolean forceRefresh) throws Exception {
      // validate that the serviceUUID points to a valid VC linkedGroup
      LinkedVcGroup vcg = VimSessionUtil.getLinkedVcGroupRegistry().getLinkedGroupByServiceUuid(serviceUuid);
      if (vcg == null) {
         // An unknown service UUID gives an empty array rather than null, and nothing is cached
         // for it.
         return new Role[0];
      }
      // The cache key is the startup service GUID, not the requested UUID, so every server in one
      // linked group shares a single cached role array.
      String serviceGuid = vcg.getStartUpVcService().getServiceGuid();

      // The session sync object serializes access, so concurrent requests in one session share a
      // single roles map instead of each creating and storing their own.
      synchronized(SessionUtil.getSyncObject(ROLE_INFO_SYNC, null)) {
         Map<String, Role[]> vcgRolesMap = (Map<String,Role[]>) SessionUtil.getData(ROLE_INFO);
         if (vcgRolesMap == null) {
            vcgRolesMap = new HashMap<String, Role[]>();
            SessionUtil.setData(ROLE_INFO, vcgRolesMap);
         }
         boolean fromCache = !forceRefresh;
         // get the role array for this VC group
         Role[] roles = vcgRolesMap.get(serviceGuid);
         // forceRefresh fetches again and overwrites the cached entry, so later non-forced calls
         // see the fresh roles.
         if (roles == null || !fromCache) {
            // no role data exists. fetch data from VC server.
            roles = getRolesFromVC(vcg);
            // update the cache with the fetched role data
            vcgRolesMap.put(serviceGuid, roles);
         } else {
            _logger.debug("Returning role data from cache for: " + serviceUuid);
         }
         return roles;
      }
   }

   /**
    * Get roles from VC instance represented by the given LinkedVcGroup
    *
    * @param vcg
    *       LinkedVcGroup representation for which to get roles
    * @return Role array of given VC instance.
    */
   /** @deprecated */ @Deprecated
   private static Role[] getRolesFromVC(LinkedVcGroup vcg) throws Exception {
      // Roles are always read from the group's startup server, whichever member the caller named.
      ManagedObjectReference authMgrRef = vcg.getStartUpVcService().getServiceInstanceContent()
            .getAuthorizationManager();
      _logger.debug("Fetching role data from VC: " + authMgrRef.getServerGuid());
      AuthorizationManager authMgr = (AuthorizationManager)ManagedObjectUtil.getManagedObject(authMgrRef);
      return authMgr.getRoleList();
   }

   /**
    * Gets the {@link Role} with the passed id on the server identified by the passed UUID.
    *
    * @param roleId
    *       the id of the {@link Role} to get.
    * @param serviceUUID
    *       the service in which to get the role information
    *
    * @return the {@link Role} with the passed id, or null if it doesn't exist on the server identified by the passed
    *       UUID.
    */
   /** @deprecated */ @Deprecated
   public static Role getRole(Integer roleId, String serviceUUID) throws Exception {
      Role role = null;
      // This reads through the session cache and never forces a refresh. roleId is unboxed, so it
      // must be non-null. The result is null when no role matches.
      for (Role r : getRoles(serviceUUID, false)) {
         if (roleId.intValue() == r.roleId) {
            role = r;
            break;
         }
      }
      return role;
   }
   /**
    * Gets the {@link AuthorizationManager} on the server identified by the passed UUID.
    *
    * @param serviceUUID
    *       the service in which to get the AuthorizationManager information
    *
    * @return the{@link AuthorizationManager} on the server identified by the passed UUID.
    */
   public static AuthorizationManager getAuthorizationManager(String serviceUUID) throws Exception {
      LinkedVcGroup vcg = VimSessionUtil.getLinkedVcGroupRegistry().getLinkedGroupByServiceUuid(serviceUUID);
      // Unlike the role lookup, this resolves the authorization manager on the exact server named
      // by serviceUUID. The UUID must belong to a registered linked group.
      ManagedObjectReference authMgrRef
         = vcg.getVcService(serviceUUID).getServiceInstanceContent().getAuthorizationManager();
      return (AuthorizationManager)ManagedObjectUtil.getManagedObject(authMgrRef);
   }

   /**
    * The privileges defined on the server identified by the passed UUID.
    */
   public static AuthorizationManager.Privilege[] getSystemPrivileges(String serviceUUID)
         throws Exception {
      return getAuthorizationManager(serviceUUID).getPrivilegeList();
   }

   private static String getVersion(String svcGuid) {
      VcService vcService = VimSessionUtil.getService(svcGuid);
      if (vcService == null) {
         return null;
      } else {
         return vcService.getServiceInstance().getContent().getAbout().getVersion();
      }
   }

   private static PermissionMode getPermissionMode() {
      String permissionModeStr = configurationService.getProperty(PERMISSION_MODE_CONFIG_KEY);
      PermissionMode permissionMode;
      try {
         // Enum.valueOf is case-sensitive, so only the exact strings auto, legacy and authz match.
         // A null or unrecognized value throws and falls back to auto.
         permissionMode = Enum.valueOf(PermissionMode.class, permissionModeStr);
      } catch (Exception e) {
         _logger.info(String.format("Parsing %s failed: %s. Using default value.", PERMISSION_MODE_CONFIG_KEY, e.getMessage()));
         permissionMode = PermissionMode.auto;
      }
      return permissionMode;
   }

   /**
    * Check if Legacy VC Access Control (TRUE) or AuthZ Access Control (FALSE) is used.
    * The result is cached in the session.
    * The configured permission mode may force either one; otherwise AuthZ is used only for
    * servers newer than 5.5 that belong to a startup linked group.
    *
    * @param objectRef the managed object reference whose server GUID is checked
    * @return true for Legacy VC permission check, false for AuthZ
    */
   public static boolean useLegacyPermissionsCheck(Object objectRef) {
      // A value that is not a ManagedObjectReference always yields AuthZ (false) and is not
      // cached.
      if (! (objectRef instanceof ManagedObjectReference)) {
         return false;
      } else {
         String svcGuid = ((ManagedObjectReference)objectRef).getServerGuid();
         // The decision is cached per session and keyed by server GUID. Once stored, a changed
         // permissions.mode setting or server version has no effect until a new session starts.
         ConcurrentHashMap<String, Boolean> map = (ConcurrentHashMap<String, Boolean>) SessionUtil.getData(PERMISSION_MODE_CACHE_KEY);
         if (map == null) {
            map = new ConcurrentHashMap<String, Boolean>();
            SessionUtil.setData(PERMISSION_MODE_CACHE_KEY, map);
         } else if (map.containsKey(svcGuid)) {
            boolean isShouldCheckForLegacy = map.get(svcGuid);
            if (_logger.isDebugEnabled()) {
               String legacyOrAuthZ = isShouldCheckForLegacy ? "Legacy" : "AuthZ";
               String msgFormat = "(cached setting) Server with GUID '%s' uses %s permission checking mode";
               String msg = String.format(msgFormat, svcGuid, legacyOrAuthZ);
               _logger.debug(msg);
            }
            return isShouldCheckForLegacy;
         }

         // A forced mode from configuration wins over version detection, but only for servers not
         // yet cached in this session.
         PermissionMode permissionMode = getPermissionMode();
         if (PermissionMode.legacy.equals(permissionMode)) {
            _logger.info("Forced Legacy/VC permission mode for server with GUID '" + svcGuid + "'");
            map.put(svcGuid, true);
            return true;
         }
         if (PermissionMode.authz.equals(permissionMode)) {
            _logger.info("Forced AuthZ permission mode for server with GUID '" + svcGuid + "'");
            map.put(svcGuid, false);
            return false;
         }

         String versionStr = getVersion(svcGuid);
         _logger.info("Server " + svcGuid + " version detected: " + versionStr);
         // Versions at or below 5.5 use legacy checks. "5.5" itself compares equal, gives 0, and
         // counts as legacy; "6.0" goes on to the linked group test.
         if (new Version(versionStr).compareTo(LEGACY_VERSION) <= 0) {
            _logger.info("Assuming Legacy/VC permission for server with GUID '" + svcGuid + "'");
            map.put(svcGuid, true);
            return true;
         }
         // a server outside the startup linked groups is a remote one
         // and its permissions are handled through the Legacy VC API
         if (!isStartupLinkedVCGroup(svcGuid)) {
            _logger.info("Assuming Legacy/VC permission for server with GUID '" + svcGuid + "' on the account it is a remote VC server");
            map.put(svcGuid, true);
            return true;
         }
         _logger.info("Assuming AuthZ permission for server with GUID '" + svcGuid + "'");
         map.put(svcGuid, false);
         return false;
      }
   }

   private static boolean isStartupLinkedVCGroup(String svcGuid) {
      // The registry is looked up through the current HTTP session, so this only works inside a
      // request that has one.
      LinkedVcGroup[] startupVcGroups = VimSessionUtil.getLinkedVcGroupRegistry(SessionUtil.getHttpSession()).getUtils().getStartupLinkedVcGroups();
      for (LinkedVcGroup group : startupVcGroups) {
         for (VcService vcSvc: group.getVcServices()) {
            if (vcSvc.getServiceGuid().equals(svcGuid)) {
               return true;
            }
         }
      }
      return false;
   }

   /** Converts to VMOMI Permission object */
   public static Permission toPermission(PermissionData permissionData) {
      Permission permission = new Permission();
      // The entity must already be a ManagedObjectReference, or this cast fails.
      permission.entity = (ManagedObjectReference) permissionData.entity;
      permission.principal = permissionData.principal;
      permission.group = permissionData.group;
      // The role id is stored as a String but VMOMI needs an int. A non-numeric id makes parseInt
      // throw NumberFormatException.
      permission.roleId = Integer.parseInt(permissionData.roleId);
      permission.propagate = permissionData.propagate;
      return permission;
   }

   /** Converts to VMOMI Permission objects */
   public static Permission[] toPermissions(PermissionData[] permissionDatas) {
      List<Permission> permissions = new ArrayList<Permission>();
      permissionDatas = ArrayUtil.toSafe(permissionDatas, PermissionData.class);
      for (PermissionData permissionData : permissionDatas) {
         permissions.add(toPermission(permissionData));
      }
      return ArrayUtil.toArray(permissions, Permission.class);
   }

   /** Converts from VMOMI Permission object */
   public static PermissionData[] toPermissionData(Permission[] permissions) {
      // A null or empty input gives an empty array, never null.
      if (ArrayUtil.isNullOrEmpty(permissions)) {
         return new PermissionData[0];
      }
      PermissionData[] retVal = new PermissionData[permissions.length];
      for (int i = 0; i < permissions.length; ++i) {
         retVal[i] = toPermissionData(permissions[i]);
      }
      return retVal;
   }

   /** Converts from VMOMI Permission object */
   public static PermissionData toPermissionData(Permission permission) {
      PermissionData permissionData = new PermissionData();
      // the id is left unset
      permissionData.id = null;
      permissionData.entity = permission.entity;
      permissionData.principal = permission.principal;
      permissionData.group = permission.group;
      permissionData.roleId = Integer.toString(permission.roleId);
      permissionData.propagate = permission.propagate;
      return permissionData;
   }

   /** Converts from VAPI permission object */
   public static PermissionData toPermissionData(Info info, AuthorizationService authZService) {
      PermissionData permissionData = new PermissionData();
      permissionData.id = info.getId();
      permissionData.entity = authZService.getReference(info.getResourceId());
      // A principal type other than USER or GROUP leaves principal and group at their defaults.
      Type t = info.getPrincipal().getType();
      if (t == Type.USER) {
         permissionData.principal = info.getPrincipal().getUserName();
         permissionData.group = false;
      } else if (t == Type.GROUP) {
         permissionData.principal = info.getPrincipal().getGroupName();
         permissionData.group = true;
      }
      // Only the first role id is kept. When there is none, roleId stays unset and a warning is
      // logged instead of failing.
      if (ArrayUtil.isNullOrEmpty(info.getRoleId())) {
         _logger.warn(String.format("roleId for permission: \"%s\" is null or empty", info.toString()));
      } else {
         permissionData.roleId = info.getRoleId().get(0);
      }
      permissionData.propagate = info.getPropagate();
      return permissionData;
   }

   /**
    * Converts from {@link PermissionData} to VAPI Permission
    * @param permissionData Permission data
    * @return VAPI permission
    */
   public static Info toVapiPermission(PermissionData permissionData) {
      Info info = new Info();
      info.setPrincipal(getPrincipal(permissionData));
      info.setPropagate(permissionData.propagate);
      // The single role id becomes a one-element list, which matches the index-0 read in
      // toPermissionData.
      info.setRoleId(Arrays.asList(permissionData.roleId));
      return info;
   }

   /** Converts from {@code PermissionData} to principal */
   public static Principal getPrincipal(PermissionData permissionData) {
      Principal principal = new Principal();
      // Any value other than true maps to a user principal.
      if (permissionData.group == true) {
         principal.setGroupName(permissionData.principal);
         principal.setType(Type.GROUP);
      } else {
         principal.setUserName(permissionData.principal);
         principal.setType(Type.USER);
      }
      return principal;
   }
}
