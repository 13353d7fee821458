/*
 * Serves five security properties (granted privileges, system privileges, entity permissions,
 * roles and privilege checks) for objects of any type, registering itself with the data service
 * registry when constructed. getProperties looks up each requested property name once and calls a
 * batch method that returns one value per object, in object order. It then files each value into
 * that object's own list and turns those lists into result items. Granted privileges and privilege
 * checks use the main service of the first object and are stored in the privilege cache. System
 * privileges and roles come from the solution service and require System.View. An Unauthorized
 * error gives empty or null values and does not abort the request.
 */
package com.vmware.vise.vim.security.accesscontrol.impl;

import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.PermissionTypes;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.PrivilegeTypes;
import com.vmware.cis.authz.Role;
import com.vmware.cis.authz.RoleTypes;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationService;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationServiceManager;
import com.vmware.vise.vim.security.accesscontrol.PrivilegeCache;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.PermissionInfo;
import com.vmware.vise.vim.security.data.PrivilegeData;
import com.vmware.vise.vim.security.data.PrivilegeInfo;
import com.vmware.vise.vim.security.data.RoleData;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.util.VCAuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataServices property adapter implementation for Authorization Service,
 * providing properties for Security categories
 */
public class AuthorizationServicePropertyAdapter
      implements PropertyProviderAdapter {

   /**
    * Shared by all instances; debug messages are guarded or cheap, warnings mark mixed servers and
    * batch fallbacks.
    */
   private static final Log _logger = LogFactory.getLog(AuthorizationServicePropertyAdapter.class);

   /**
    * Property names accepted by getProperties; "grantedPrivileges" is matched as a literal instead
    * of a constant.
    */
   private static final String ENTITY_PERMISSION = "entityPermission";
   private static final String SYSTEM_PRIVILEGES = "systemPrivileges";
   private static final String ROLES_INFO = "rolesInfo";
   private static final String HAS_PRIVILEGES = "hasPrivileges";
   /**
    * Session keys for single roles are this prefix, the service hash code, a colon and the role
    * id.
    */
   private static final String AUTHZ_ROLE_CACHE_KEY_PREFIX =
         "authUtilRoleCache:";

   /**
    * Lifetime of a cached role in milliseconds, so a changed role shows up in permission labels
    * within about five seconds.
    */
   private static final int AUTHZ_ROLE_CACHE_DURATION_MS = 5000;

   /**
    * One fixed session key, not per object or service, so the first privilege list stored serves
    * every later call in that session.
    */
   private static final String PRIVILEGES_CACHE_KEY =
      "privileges.cache.key";
   
   /**
    * Maps each object to its main authorization service and to its solution-user service.
    */
   private final AuthorizationServiceManager _authzMgr;
   /**
    * Holds granted-privilege rows keyed by the object array, and privilege-check answers keyed by
    * objects plus privilege names.
    */
   private final PrivilegeCache _privilegeCache;
   /**
    * Used only to compare the server GUIDs of objects in one batch.
    */
   private final ObjectReferenceService _objectReferenceSvc;

   public AuthorizationServicePropertyAdapter(
         AuthorizationServiceManager authzMgr,
         DataServiceExtensionRegistry registry, PrivilegeCache privilegeCache,
         ObjectReferenceService objectReferenceSvc) {
      super();
      _authzMgr = authzMgr;
      _privilegeCache = privilegeCache;
      _objectReferenceSvc = objectReferenceSvc;

      // Registration comes after all fields are assigned, so the registry never sees a half-built
      // adapter.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      // The "*" type offers these properties for objects of every type.
      typeInfo.type = "*";
      typeInfo.properties = new String[] {
            "grantedPrivileges",
            SYSTEM_PRIVILEGES,
            ENTITY_PERMISSION,
            ROLES_INFO,
            HAS_PRIVILEGES 
      };
      return new TypeInfo[] {typeInfo};        
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("unchecked")
   @Override
   public ResultSet getProperties(PropertyRequestSpec requestSpec) {
      ResultSet resultSet = new ResultSet();
      Object[] objects = requestSpec.objects;
      // An empty request yields null, not an empty result set.
      if (ArrayUtil.isNullOrEmpty(objects)) {
         return null;
      }

      // Names from all specs go into one set, so a property named in several specs is computed
      // once.
      Set<String> names = extractProperties(requestSpec.properties);
      if (names.size() == 0) {
         return null;
      }

      // One list per object; index i always belongs to objects[i].
      List<List<PropertyValue>> propertyValues =
            new ArrayList<List<PropertyValue>>(objects.length);
      for (int i = 0; i < objects.length; i++) {
         propertyValues.add(new LinkedList<PropertyValue>());
      }

      // Names outside the five supported ones are skipped and only logged at debug level.
      for (String name : names) {
         if ("grantedPrivileges".equals(name)) {
            Object values[] = getGrantedPrivileges(objects);
            updateValues(propertyValues, values, "grantedPrivileges");
         } else if(SYSTEM_PRIVILEGES.equals(name)) {
            Object[] values = getSystemPrivileges(objects);
            updateValues(propertyValues, values, SYSTEM_PRIVILEGES);
         } else if(ENTITY_PERMISSION.equals(name)) {
            Object[] values = getEntityPermission(objects);
            updateValues(propertyValues, values, ENTITY_PERMISSION);
         } else if(ROLES_INFO.equals(name)) {
            Object[] values = getRolesInfo(objects);
            updateValues(propertyValues, values, ROLES_INFO);
         } else if (HAS_PRIVILEGES.equals(name)) {
            // Unlike the others, hasPrivileges needs the spec's parameters, so it receives the
            // whole request.
            Object[] values = processHasPrivileges(requestSpec);
            updateValues(propertyValues, values, HAS_PRIVILEGES);
         } else if (_logger.isDebugEnabled()){
            _logger.debug("Unsupported property: " + name);
         }
      }

      // Every object gets an item, even if no property produced a value for it.
      ResultItem[] items = new ResultItem[objects.length];
      for (int i=0; i<items.length; i++) {
         List<PropertyValue> list = propertyValues.get(i);
         items[i] = new ResultItem();
         items[i].resourceObject = objects[i];
         items[i].properties = list.toArray(new PropertyValue[list.size()]);
      }

      resultSet.items = items;
      return resultSet;
   }

   /**
    * Uses the first spec that names hasPrivileges. With no parameters every object counts as
    * having the privileges. With more than one parameter it throws IllegalArgumentException.
    * Otherwise the single parameter must hold an array of privilege names.
    */
   private Boolean[] processHasPrivileges(PropertyRequestSpec requestSpec) {
      for (PropertySpec spec : requestSpec.properties) {
         for (String propName : spec.propertyNames) {
            if (!"hasPrivileges".equals(propName)) {
               continue;
            }

            if (ArrayUtil.isNullOrEmpty(spec.parameters)) {
               // If no privileges to be checked are supplied, return array
               // filled with true values.
               Boolean[] result = new Boolean[requestSpec.objects.length];
               Arrays.fill(result, Boolean.TRUE);
               return result;
            }
            if (spec.parameters.length > 1) {
               throw new IllegalArgumentException(
                     "More than one parameter for hasPrivileges property: "
                           + spec.parameters.length);
            }
            // Arrays.copyOf into String[] throws ArrayStoreException if any element is not a
            // String.
            Object[] privileges = (Object[]) spec.parameters[0].parameter;
            String[] privilegeArray = Arrays.copyOf(privileges,
                  privileges.length, String[].class);

            return getHasPrivileges(requestSpec.objects, privilegeArray);
         }
      }
      // getProperties calls this only when some spec names hasPrivileges, so the loop returns
      // before this point.
      assert false : "Unreachable code.";
      return null;
   }

   /**
    * Value i goes to object i. Values must not outnumber objects. A null or empty array adds
    * nothing, so the property is absent for every object.
    */
   private void updateValues(List<List<PropertyValue>> items,
         Object[] values, String propertyName) {
      if (ArrayUtil.isNullOrEmpty(values)) {
         return;
      }

      for (int i = 0; i < values.length; i++) {
         List<PropertyValue> list = items.get(i);
         PropertyValue pv = new PropertyValue();
         pv.propertyName = propertyName;
         pv.value = values[i];
         list.add(pv);
      }
   }
   
   /**
    * Only warns, at the first mismatch, because callers still send the whole batch to the service
    * of objects[0]. Needs at least one object.
    */
   private void checkServerGuids(Object[] objects) {
      String sampleServerGuid = _objectReferenceSvc.getServerGuid(objects[0]);
      for (int i = 1; i < objects.length; i++) {
         String serverGuid = _objectReferenceSvc.getServerGuid(objects[i]);
         if (!StringUtils.equals(sampleServerGuid, serverGuid)) {
            _logger.warn("Objects with different server GUIDs found: " 
                         + sampleServerGuid + " and " + serverGuid
                         + " in the list of objects: " + Arrays.deepToString(objects));
            break;
         }
      }
   }

   /**
    * Approach:
    * extract all reference ids from the objects
    * then call batchQuery through the privilege manager
    * the server returns a list of granted privileges per resource id
    * then map the objects with the returned list and cache the result.
    */
   public String[][] getGrantedPrivileges(Object[] objects) {
      // A cache hit skips the server call completely.
      String[][] cachedPrivileges = _privilegeCache.get(objects);
      if (cachedPrivileges != null) {
         return cachedPrivileges;
      }

      checkServerGuids(objects);

      // Rows stay null unless filled below.
      final String[][] privList = new String[objects.length][];

      String currentUser = SsoUtil.getUser();
      Set<String> userGroups = SsoUtil.getGroups();

      // The first object's service is used for the whole batch.
      AuthorizationService service = _authzMgr.getService(objects[0]);      

      List<DynamicID> ids = new LinkedList<DynamicID>();
      for (Object obj : objects) {
         ids.add(service.getReferenceId(obj));
      }
      // Resource ids are sent in object order, so row i of the reply matches objects[i]; for
      // example, a reply of [[A,B],[],[C]] for three objects gives {{A,B},{},{C}}.
      List<List<String>> result = null;
      try{
         PrivilegeTypes.BatchQuerySpec querySpec = new PrivilegeTypes.BatchQuerySpec();
         querySpec.setResourceId(ids);
         querySpec.setUserName(currentUser);
         querySpec.setGroupName(new LinkedList<String> (userGroups));
         Privilege privilegeManager = service.getPrivilegeManager(); 
         result = privilegeManager.batchQuery(querySpec);
      } catch (Unauthorized e) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
                  "No privilege to get privilege list for multiple objects.", e);
         }
         // The all-null rows are returned without being cached, so a later call asks the server
         // again; each object still gets a property, with a null value.
         return privList;
      }

      for (int i = 0; i < result.size(); i++) {
         List<String> list = result.get(i);
         privList[i] = list.toArray(new String[list.size()]);
      }
      // Only complete server answers are cached.
      _privilegeCache.put(objects, privList);
      return privList;
   }

   /**
    * Wraps the single object in a one-element batch and returns its row.
    */
   public String[] getGrantedPrivileges(Object obj) {
      return getGrantedPrivileges(new Object[] {obj})[0];
   }

   /**
    * Approach:
    * use the first object to get the solution service
    * call server to get PrivilegeList
    * construct the PrivilegeData object (calling the createPrivilegeData method below)
    * return an array of PrivilegeInfos objects (same as number of passed-in objects. 
    * This array contains the same PrivilegeInfo object
    */
   public PrivilegeInfo[] getSystemPrivileges(Object[] objects) {
      // Keys for every privilege and its group are collected here and localized together in one
      // call.
      ArrayList<String> localizationKeys  = new ArrayList<>();
      Object firstObject = objects[0];

      // Only the first object's solution service is asked; the list is the same for the whole
      // batch.
      AuthorizationService systemService =
            _authzMgr.getSolutionService(firstObject);
      Collection<String> privileges = null;
      try {
         privileges = getPrivilegesSecurely(firstObject, systemService);
      } catch (Unauthorized e) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
                  "No privilege to get the system privilege list", e);
         }
      }

      // Null only after Unauthorized, because getPrivilegesSecurely returns an empty list instead
      // of null.
      if(privileges == null){
         return new PrivilegeInfo[0];
      }

      PrivilegeData privilegeData[] =
            new PrivilegeData[privileges.size()];
      int i = 0;
      for (String priv : privileges) {
         privilegeData[i] = createPrivilegeData(priv);

         AuthorizationUtil.addPrivilegeLocalizationKeys(
               privilegeData[i].id, localizationKeys);

         AuthorizationUtil.addGroupLocalizationKeys(
               privilegeData[i].group, localizationKeys);

         ++i;
      }

      // One localization lookup covers all collected keys.
      Map props = LocalizationUtil.getLocalizedMessage(
            localizationKeys.toArray(new String[0]), (KeyAnyValue[][]) null);

      PrivilegeInfo privInfo = new PrivilegeInfo();
      privInfo.properties = props;
      privInfo.privilegeData = privilegeData;
      
      // Every object shares this one PrivilegeInfo instance.
      PrivilegeInfo[] privInfos = new PrivilegeInfo[objects.length];
      for (int j = 0; j < objects.length; j++) {
         privInfos[j] = privInfo;
      }
      
      return privInfos;
   }

   /**
    * The raw privilege string serves as id, name and description alike.
    */
   private PrivilegeData createPrivilegeData(String val) {
      PrivilegeData priv = new PrivilegeData();
      priv.description = val;
      priv.id = val;
      priv.name = val;
      priv.group =
            privilegeGroupFromName(priv.name);
      return priv;
   }
   
   /**
    * Takes the text before the last dot, so "System.View" gives group "System". Names are expected
    * to contain a dot.
    */
   private String privilegeGroupFromName(String name) {
      if (name == null) {
         return null;
      }

      int index = name.lastIndexOf('.');
      return name.substring(0, index);
   }

   public PrivilegeInfo getSystemPrivileges(Object obj) {
      return getSystemPrivileges(new Object[] {obj})[0];
   }

   /**
    * Roles are read once through the first object's solution service and then reused for every
    * object.
    */
   public RoleData[][] getRolesInfo(final Object[] objects) {
      RoleData[][] result = new RoleData[objects.length][];
      
      Object firstObject = objects[0];
      Collection<RoleTypes.Info> roles = null;
      try {
         roles = getRolesSecurely(firstObject,
                                  _authzMgr.getSolutionService(firstObject));
      } catch (Unauthorized e) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
                  "No privilege to get the role list for object: " + firstObject, e);
         }
      }
      // After Unauthorized the objects still get a role array, but it is empty.
      if (roles == null) {
         roles = new ArrayList<RoleTypes.Info>(0);
      }

      RoleData[] roleData = new RoleData[roles.size()];
      int idx = 0;
      for (RoleTypes.Info r : roles) {
         RoleData rd = createRoleData(r);
         roleData[idx++] = rd;
      }
      
      // Each row refers to the same roleData array, so changing one row changes all of them.
      for (int i = 0; i < result.length; i++) {
         result[i] = roleData;
      }
      return result;
   }
   
   /**
    * Copies the role's fields and adds a label localized from the role name.
    */
   private RoleData createRoleData(RoleTypes.Info r) {
      RoleData rd = new RoleData();
      rd.id = r.getId();
      rd.name = r.getName();
      rd.system = r.getSystem();
      rd.privilegeIds = r.getPrivilegeId().toArray(
            new String[r.getPrivilegeId().size()]);
      rd.summary = r.getDescription();
      rd.label = AuthorizationUtil.getRoleLocalizedName(r.getName());
      rd.tenant = r.getTenant();
      
      return rd;
   }

   public RoleData[] getRolesInfo(Object obj) {
      return getRolesInfo(new Object[] {obj})[0];
   }

   /**
    * Not batched: the server is asked once for each object. Reference ids and permission queries
    * use the object's main service, while the solution service converts entries and resolves role
    * labels.
    */
   public PermissionInfo[][] getEntityPermission(Object[] objects) {
      PermissionInfo[][] permInfos =
            new PermissionInfo[objects.length][];
      
      for (int i = 0; i < objects.length; i++) {
         Object obj = objects[i];
         AuthorizationService mainService = _authzMgr.getService(obj);
         AuthorizationService service = _authzMgr.getSolutionService(obj);
   
         DynamicID referenceId = mainService.getReferenceId(obj);
         
         try {
            Permission permMgr = mainService.getPermissionManager();
            PermissionTypes.QuerySpec specs = new PermissionTypes.QuerySpec();
            specs.setResourceId(referenceId);
            // Inheritance is enabled, so permissions from parent objects are included as well as
            // those set directly.
            specs.setInheritance(true);
      
            List<PermissionTypes.Info> listPermission = permMgr.queryDetail(specs);
      
            List<PermissionInfo> infos =
                  new ArrayList<PermissionInfo>(listPermission.size());
            for (PermissionTypes.Info permissionInfo : listPermission) {
               infos.add(getPermissionInfo(permissionInfo, service));
            }
   
            permInfos[i] =
                  ArrayUtil.<PermissionInfo>toArray(infos, PermissionInfo.class);
         } catch (Unauthorized e) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("No privilege to get permission list for: "
                     + referenceId, e);
            }
            // A denial affects only this object; the loop goes on with the rest.
            permInfos[i] = new PermissionInfo[0];
         }
      }
      return permInfos;
   }

   public PermissionInfo[] getEntityPermission(Object obj) {
      return getEntityPermission(new Object[] {obj})[0];
   }

   /**
    * Answers, per object, whether the current user holds the given privileges. Both cache hits and
    * fresh results, fallback results included, are keyed by the objects together with the
    * privilege names.
    */
   public Boolean[] getHasPrivileges(Object[] objects, String[] permission) {
      Boolean[] hasPermissions =
            _privilegeCache.get(objects, permission);
      if (hasPermissions != null) {
         return hasPermissions;
      }

      // As with granted privileges, the first object's service checks the whole batch.
      checkServerGuids(objects);

      AuthorizationService service = _authzMgr.getService(objects[0]);

      List<Boolean> perms =
            new ArrayList<Boolean>(hasPrivilegeInternal(objects,
                  Arrays.asList(permission), service));
      // If the service returns fewer answers than there are objects, the trailing entries stay
      // null.
      hasPermissions = perms.toArray(new Boolean[objects.length]);

      _privilegeCache.put(objects, permission, hasPermissions);
      return hasPermissions;
   }

   public boolean getHasPrivileges(Object obj, String[] permission) {
      return getHasPrivileges(new Object[] {obj}, permission)[0];
   }

   /**
    * The set drops duplicate names across specs.
    */
   private static Set<String> extractProperties(
         PropertySpec[] propertiesSpec) {
      Set<String> result = new HashSet<String>();

      propertiesSpec = ArrayUtil.toSafe(propertiesSpec, PropertySpec.class);

      for (PropertySpec pSpec : propertiesSpec) {
         result.addAll(Arrays.asList(pSpec.propertyNames));
      }

      return result;
   }

   /**
    * Checks only System.View on this object for the current SSO user and their groups, through the
    * given service.
    */
   private boolean hasViewPrivilege(Object obj, AuthorizationService service) {
      boolean viewPrivilege = false;
      String currentUser = SsoUtil.getUser();
      Set<String> userGroups = SsoUtil.getGroups();

      Set<String> privilegeId = new HashSet<String>();
      privilegeId.add("System.View");

      DynamicID referenceId = service.getReferenceId(obj);

      PrivilegeTypes.QuerySpec specs = new PrivilegeTypes.QuerySpec();
      specs.setResourceId(referenceId);
      specs.setUserName(currentUser);
      specs.setGroupName(new ArrayList<String>(userGroups));

      Privilege privMgr = service.getPrivilegeManager();
      viewPrivilege =
            privMgr.hasPrivileges(specs, new ArrayList<String>(privilegeId));
      return viewPrivilege;
   }

   /**
    * Returns all roles if the current user has the System.View privilege on
    * the object, otherwise an empty collection.
    */
   private Collection<RoleTypes.Info> getRolesSecurely(Object obj,
         AuthorizationService service) {
      // Needs one server call per role id, after listing the ids.
      Collection<RoleTypes.Info> roles = null;
      
      if (hasViewPrivilege(obj, service)) {
         Role roleMgr = service.getRoleManager();
         List<String> list = roleMgr.list();
         roles = new ArrayList<RoleTypes.Info>(list.size());
         for (String roleId : list) {
            roles.add(roleMgr.get(roleId));
         }
      } else {
         _logger.debug("No System.View privilege to get the role list for "
               + obj);
      }
      // Never returns null; without System.View the caller gets an empty collection.
      return roles != null ? roles : new ArrayList<RoleTypes.Info>();
   }
   
   /**
    * Returns the privileges held in the session without checking System.View again; otherwise it
    * checks System.View and then lists every privilege.
    */
   private Collection<String> getPrivilegesSecurely(Object obj,
         AuthorizationService service) {
      /*
       * The list with all privileges is cached by session, and it's
       * valid while the session is valid.
       */
      @SuppressWarnings("unchecked")
      Collection<String> privileges =
         (Collection<String>)SessionUtil.getData(PRIVILEGES_CACHE_KEY);
      if (privileges != null) {
         return privileges;
      }

      if (hasViewPrivilege(obj, service)) {
         Privilege privilegeManager = service.getPrivilegeManager();
         privileges = privilegeManager.list();
      } else {
         _logger.debug(
            "No System.View privilege to get the system privilege list for "
            + obj);
      }

      // Without System.View an empty list is returned and not stored, so a later call checks
      // again.
      if(privileges == null) {
         return new ArrayList<String>();
      }
      // cache it by session for future use
      SessionUtil.setData(PRIVILEGES_CACHE_KEY, privileges);
      return privileges;
   }

   
   /**
    * Checks all objects in one batch call in object order, and falls back to one call per object
    * if that batch call is denied.
    */
   private List<Boolean> hasPrivilegeInternal(
         Object[] objects, List<String> permission, AuthorizationService service) {
      String currentUser = SsoUtil.getUser();
      Set<String> userGroups = SsoUtil.getGroups();
      List<DynamicID> ids = new LinkedList<DynamicID>();
      for (Object obj : objects) {
         ids.add(service.getReferenceId(obj));
      }

      PrivilegeTypes.BatchQuerySpec querySpec = new PrivilegeTypes.BatchQuerySpec();
      querySpec.setResourceId(ids);
      querySpec.setUserName(currentUser);
      querySpec.setGroupName(new ArrayList<String>(userGroups));

      Privilege privilegeManager = service.getPrivilegeManager(); 
      
      List<Boolean> listBoolean = new ArrayList<Boolean>(objects.length);
      
      try {
         listBoolean =
            privilegeManager.batchHasPrivileges(querySpec, permission);
      } catch (Unauthorized e) {
         _logger.warn("Not enough privileges to check own privileges.", e);
         // The fallback keeps one answer for each object, so the result still lines up with
         // objects.
         listBoolean = fallbackHasPrivileges(objects, permission, service);
      }
  
      return listBoolean;
   }
   
   /**
    * Asks the server once for each object. A denial for one object counts as false for it alone,
    * and the others are still checked.
    */
   private List<Boolean> fallbackHasPrivileges(
      Object[] objects, List<String> permission, AuthorizationService service) {
      _logger.info("Fallback to unbatched permission checking mode");

      List<Boolean> listBoolean =
         new ArrayList<Boolean>(objects.length);
      
      String currentUser = SsoUtil.getUser();
      Set<String> userGroups = SsoUtil.getGroups();
      Privilege privilegeManager = service.getPrivilegeManager(); 

      for (Object obj: objects) {
         DynamicID id = service.getReferenceId(obj);
         
         PrivilegeTypes.QuerySpec querySpec = new PrivilegeTypes.QuerySpec();
         querySpec.setResourceId(id);
         querySpec.setUserName(currentUser);
         querySpec.setGroupName(new ArrayList<String>(userGroups));

         try {
            listBoolean.add(
                  privilegeManager.hasPrivileges(querySpec, permission));
         } catch (Unauthorized e) {
            _logger.debug("Not enough privileges to check own privileges.", e);
            listBoolean.add(false);
         }
      }

      return listBoolean;
   }

   /**
    * A missing role id or any failure when looking up the role leaves the label unset, but the
    * permission itself is still returned.
    */
   private PermissionInfo getPermissionInfo(PermissionTypes.Info permissionInfo,
         AuthorizationService service) {
      PermissionInfo info = new PermissionInfo();
      PermissionData data = VCAuthorizationUtil.toPermissionData(permissionInfo,
            service);

      try {
         if (data.roleId != null) {
            info.label = AuthorizationUtil
                  .getRoleLocalizedName(getRole(data.roleId, service).getName());
         }
      } catch (Exception e) {
         _logger.warn("Failed to retrieve role information:", e);
      }

      info.permission = data;
      return info;
   }
   
   /**
    * Looks the role up in the session first. For example, service hash 42 and role id "7" give the
    * key "authUtilRoleCache:42:7". On a miss the role is fetched and kept for five seconds.
    */
   private RoleTypes.Info getRole(String roleId, AuthorizationService service)
         throws AuthorizationClientException {
      String cacheKey = AUTHZ_ROLE_CACHE_KEY_PREFIX + service.hashCode() + ":" + roleId;
      RoleTypes.Info roleInfo = 
            (RoleTypes.Info)SessionUtil.getData(cacheKey);
      if (roleInfo != null) {
         return roleInfo;
      }
      roleInfo = service.getRoleManager().get(roleId);
      
      // keep the role in the session for a short time
      SessionUtil.setExpirableData(cacheKey, roleInfo,
            AUTHZ_ROLE_CACHE_DURATION_MS);
      return roleInfo;
   }
}
