/*
 * Answers authorization questions about vSphere managed objects: granted privileges, disabled
 * operations, roles, system privileges, entity permissions and role providers. initialize
 * registers the object as a data adapter for the MO_TYPES, and getProperties then serves
 * "grantedPrivileges" and "disabledOperations" by querying the effectiveRole and disabledMethod
 * properties through the DataService. Every per-object result is keyed by the uid from
 * ObjectReferenceService, so the query results, the PropertyValue maps and the ResultItem map line
 * up by that string. For each object, VCAuthorizationUtil.useLegacyPermissionsCheck chooses
 * between the VC AuthorizationManager path and AuthorizationServicePropertyAdapter.
 * checkPrivileges and checkDisabledOperations reduce the per-object values to a single boolean.
 */
package com.vmware.vise.vim.security.impl;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.OpaqueNetwork;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.UnsupportedPropertyException;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.data.QueryDataUtil;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.AuthorizationService;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple implementation for {@link AuthorizationService} interface.
 */
public class AuthorizationServiceImpl
      implements AuthorizationService, PropertyProviderAdapter, PropertyProviderBean  {
  /**
   * Runs the effectiveRole and disabledMethod queries, and reads grantedPrivileges of the
   * authorization root node in getAuthzRoleProvider.
   */
  private final DataService _dataService;
  /**
   * Turns object references into the uid strings that key every map here, and into the server guid
   * used for role lookups.
   */
  private final ObjectReferenceService _objRefService;
  private final DataServiceExtensionRegistry _extensionRegistry;
  /**
   * Answers privileges, roles, system privileges and permissions for objects that are not on the
   * legacy permissions path.
   */
  private final AuthorizationServicePropertyAdapter _authzPropAdapter;
  private static final String EFFECTIVE_ROLE = "effectiveRole";
  /**
   * Name of the property queried from the data service; DISABLED_OPERATIONS is the name this
   * provider exposes for the same data.
   */
  private static final String DISABLED_METHODS = "disabledMethod";
  private static final String DISABLED_OPERATIONS = "disabledOperations";
  private final static String[] MO_TYPES = new String[] {
      VmwareDistributedVirtualSwitch.class.getSimpleName(),
      DistributedVirtualSwitch.class.getSimpleName(),
      Folder.class.getSimpleName(),
      Datacenter.class.getSimpleName(),
      ComputeResource.class.getSimpleName(),
      HostSystem.class.getSimpleName(),
      VirtualMachine.class.getSimpleName(),
      VirtualApp.class.getSimpleName(),
      ClusterComputeResource.class.getSimpleName(),
      ResourcePool.class.getSimpleName(),
      Network.class.getSimpleName(),
      DistributedVirtualPortgroup.class.getSimpleName(),
      Datastore.class.getSimpleName(),
      StoragePod.class.getSimpleName(),
      OpaqueNetwork.class.getSimpleName()};


   private static final Log _logger = LogFactory.getLog(AuthorizationServiceImpl.class);

   /**
    * Only stores the dependencies; registering with the extension registry happens in initialize.
    */
   public AuthorizationServiceImpl(DataService dataService,
                                   DataServiceExtensionRegistry extensionRegistry,
                                   ObjectReferenceService objRefService,
                                   AuthorizationServicePropertyAdapter authzPropAdapter) {
      _dataService = dataService;
      _authzPropAdapter = authzPropAdapter;
      _objRefService = objRefService;
      _extensionRegistry = extensionRegistry;
   }

   /**
    * Registers this adapter once for every type in MO_TYPES, each advertising grantedPrivileges
    * and disabledOperations.
    */
   public void initialize() {
      _extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Null objects or a null privilege list count as passing. An empty object array also returns
    * true because the loop never runs. Otherwise the first object whose granted list fails
    * AuthorizationUtil.isPrivilegeGranted makes the whole check false; for example, two objects
    * where only the second lacks a required privilege give false.
    */
   @Override
   public boolean checkPrivileges(ManagedObjectReference[] objectRefs, String[] privilegeIds)
         throws Exception {
      if (objectRefs == null || privilegeIds == null) {
         return true;
      }
      // Errors from the effective-role query propagate: ManagedObjectNotFound unchanged, any other
      // failure as a RuntimeFault.
      PropertyValue[] authData = getPrivileges(objectRefs);

      for (PropertyValue pv : authData) {
         String[] grantedPrivileges = (String[])pv.value;
         boolean granted = AuthorizationUtil.isPrivilegeGranted(privilegeIds, grantedPrivileges);
         if (!granted) {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns one PropertyValue per distinct uid in HashMap order, so the result is not
    * positionally aligned with objectRefs and duplicate references collapse into one entry.
    */
   @Deprecated
   @SuppressWarnings("deprecation")
   @Override
   public PropertyValue[] getPrivileges(ManagedObjectReference[] objectRefs)
         throws Exception {
      Map<String, PropertyValue> privMap = getPrivilegesInternal(objectRefs);
      return privMap.values().toArray(new PropertyValue[0]);
   }

   /**
    * Same rules as checkPrivileges: null input passes, and the first object whose disabled
    * operations block one of the requested operations returns false.
    */
   @Override
   public boolean checkDisabledOperations(ManagedObjectReference[] objectRefs,
                                          String[] operations) throws Exception {
      if (objectRefs == null || operations == null) {
         return true;
      }

      // Unlike the privilege path, a failed disabledMethod query does not throw here; every object
      // then carries an empty disabled list.
      PropertyValue[] authData = getDisabledOperations(objectRefs);

      for (PropertyValue pv : authData) {
         String[] disabledOperations = (String[])pv.value;
         boolean allowed = AuthorizationUtil.isOperationAllowed(operations, disabledOperations);
         if (!allowed) {
            return false;
         }
      }
      return true;
   }

   @Override
   public PropertyValue[] getDisabledOperations(ManagedObjectReference[] objectRefs) throws Exception {
      // One entry per distinct uid, in map order rather than input order.
      Map<String, PropertyValue> disabledOpMap = getDisabledOperationsInternal(objectRefs);
      return disabledOpMap.values().toArray(new PropertyValue[0]);
   }

   /**
    * Builds one ResultItem per object, with one property slot per requested name at the same index
    * as in the flattened property list. Each supported property is computed at most once per call,
    * even if it is requested several times, because the maps are cached in locals. Failures are
    * collected rather than thrown. For example, requesting grantedPrivileges and foo fills slot 0,
    * leaves slot 1 null and records an UnsupportedPropertyException; fixResultSetIfNeeded then
    * drops the null slot.
    */
   @Override
   public ResultSet getProperties(final PropertyRequestSpec propertyRequest) {
      Object[] objects = propertyRequest.objects;
      PropertySpec[] pSpecs = propertyRequest.properties;
      List<String> properties = extractProperties(pSpecs);
      Map<String, ResultItem> riMap = createResultItemMap(objects, properties);
      ResultSet rs = new ResultSet();
      // The items array holds the same ResultItem instances that are filled in below, so later
      // slot updates are visible through rs.items.
      rs.items = riMap.values().toArray(new ResultItem[0]);
      // Counts distinct uids, so duplicate objects in the request lower this number below
      // objects.length.
      rs.totalMatchedObjectCount = rs.items.length;
      List<Exception> errors = new ArrayList<Exception>();
      Map<String, PropertyValue> privMap = null;
      Map<String, PropertyValue> disabledOpMap = null;
      for (int propIndex = 0; propIndex < properties.size(); propIndex++) {
         String property = properties.get(propIndex);
         if (DISABLED_OPERATIONS.equals(property)) {
            try {
               if (disabledOpMap == null) {
                  disabledOpMap = getDisabledOperationsInternal(objects);
               }
               // Any exception from computing or placing the values is recorded, and this
               // property's slots stay null.
               updateResultItemMapWithPropertyValue(riMap, disabledOpMap, propIndex);
            } catch (Exception e) {
               errors.add(e);
            }
         } else if ("grantedPrivileges".equals(property)) {
            try {
               if (privMap == null) {
                  privMap = getPrivilegesInternal(objects);
               }
               updateResultItemMapWithPropertyValue(riMap, privMap, propIndex);
            } catch (Exception e) {
               errors.add(e);
            }
         } else {
            // Each unsupported name is logged and adds its own error; its slot is never filled.
            _logger.error("AuthorizationService called for an unsupported property - " + property);
            UnsupportedPropertyException upe =
                  new UnsupportedPropertyException(VimServicesUtil.getLocalizedString("AuthService.unsupportedProperty"));
            errors.add(upe);
         }
      }
      // Nulls are compacted only when an error occurred, since a fully successful run fills every
      // slot.
      if (errors.size() > 0) {
         CompositeException ce = new CompositeException(errors);
         rs.error = ce;
         fixResultSetIfNeeded(rs);
      }
      return rs;
   }

   /**
    * Every type gets the same two property names.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
      for (String type : MO_TYPES) {
         TypeInfo ti = new TypeInfo();
         ti.type = type;
         ti.properties = new String[]{"grantedPrivileges", DISABLED_OPERATIONS};
         typeInfos.add(ti);
      }
      return typeInfos.toArray(new TypeInfo[0]);
   }

   /**
    * Keys items by uid, so two references with the same uid leave only the last ResultItem in the
    * map.
    */
   private Map<String, ResultItem> createResultItemMap(Object[] objects,
         List<String> properties) {
      // map results by object uid
      Map<String, ResultItem> resultItemByObjRef = new HashMap<String, ResultItem>();

      for (Object objectRef : objects) {
         ResultItem ri = new ResultItem();
         // properties will be filled later
         ri.resourceObject = objectRef;
         // Sized to the total number of requested names, duplicates included; slots start as null.
         ri.properties = new PropertyValue[properties.size()];
         String objectUuid = _objRefService.getUid(objectRef);
         resultItemByObjRef.put(objectUuid, ri);
      }
      return resultItemByObjRef;
   }

   // collect granted privileges for resources in the privMap
   private Map<String, PropertyValue> getPrivilegesInternal(Object[] objectRefs)
         throws Exception {
      // Null input yields an empty map rather than an error.
      Map<String, PropertyValue> privMap = new HashMap<String, PropertyValue>();
      if (objectRefs == null) {
         return privMap;
      }
      Map<String, List<ResultItem>> resultMap = null;
      try {
         // A single query fetches effectiveRole for all objects, including those later answered by
         // the adapter.
         resultMap = QueryDataUtil.getProperties(_dataService, objectRefs,
               new String[]{EFFECTIVE_ROLE});
      } catch (ManagedObjectNotFound ex) {
         _logger.error(String.format("Error while fetching effective role for %s : %s",
               Arrays.toString(objectRefs), ex.getMessage()));
         // Rethrown as is, so callers can distinguish a missing object from other failures.
         throw ex;
      } catch (Exception ex) {
         _logger.error(String.format("Error while fetching effective role for %s : %s",
               Arrays.toString(objectRefs), ex.getMessage()));
         // throwRuntimeFault always throws, so the loop below never runs after this branch.
         throwRuntimeFault(VimServicesUtil.getLocalizedString("AuthService.computePermissionFailure"),
               ex);
      }
      for (Object objRef : objectRefs) {
         String objUid = _objRefService.getUid(objRef);
         // Non-legacy objects get their privileges straight from the adapter, and the query result
         // is ignored for them.
         if (!VCAuthorizationUtil.useLegacyPermissionsCheck(objRef)) {
            String[] granted = _authzPropAdapter.getGrantedPrivileges(objRef);
            privMap.put(objUid, newPropertyValue(objRef, "grantedPrivileges", granted));
         } else if (resultMap != null && resultMap.get(objUid) != null) {
            List<ResultItem> resultItems = resultMap.get(objUid);
            // Only the first ResultItem for a uid is used.
            ResultItem ri = resultItems.get(0);
            if (ri.properties.length == 0) {
               // Effective role Value is missing.
               _logger.info("Effective role value missing for: " + objUid);
               privMap.put(objUid, newPropertyValue(objRef,
                     "grantedPrivileges", new String[0]));
            } else {
               // The effective role is a list of role ids, converted to the union of those roles'
               // privileges.
               int[] effectiveRole = (int[])ri.properties[0].value;
               String[] grantedPrivileges = getGrantedPrivileges(effectiveRole, objRef);
               privMap.put(objUid, newPropertyValue(objRef, "grantedPrivileges", grantedPrivileges));
            }

         } else {
            // Effective role is missing.
            _logger.info("Effective role missing for: " + objUid);
            // An object absent from the query result still gets an entry, so every uid in
            // objectRefs is present in privMap.
            privMap.put(objUid, newPropertyValue(objRef,
                  "grantedPrivileges", new String[0]));
         }
      }
      return privMap;
   }

   // collect disabled operations for resources in the disabledOpMap
   public Map<String, PropertyValue> getDisabledOperationsInternal(Object[] objectRefs)
         throws Exception {
      // Null input yields an empty map.
      Map<String, PropertyValue> disabledOpMap = new HashMap<String, PropertyValue>();
      if (objectRefs == null) {
         return disabledOpMap;
      }
      Map<String, List<ResultItem>> resultMap = null;
      try {
         resultMap = QueryDataUtil.getProperties(_dataService, objectRefs,
               new String[]{DISABLED_METHODS});
      } catch (Exception ex) {
         _logger.error("Error fetching disabled methods.", ex);
      }
      for (Object objectRef : objectRefs) {
         String objectUuid = _objRefService.getUid(objectRef);
         if (resultMap != null && resultMap.get(objectUuid) != null) {
            List<ResultItem> resultItems = resultMap.get(objectUuid);
            ResultItem ri = resultItems.get(0);
            if (ri.properties.length == 0) {
               // There was an error fetching disabled operations,
               // set it to an empty list
               _logger.info("Disabled operations not fetched correctly for object - " + objectUuid);
               disabledOpMap.put(objectUuid, newPropertyValue(objectRef,
                     DISABLED_OPERATIONS, new String[0]));
            } else {
               // When the item carries more than one property, the second value is used; otherwise
               // the first.
               String[] disabledOps = ri.properties.length > 1 ?
                     (String[])ri.properties[1].value : (String[])ri.properties[0].value ;

               disabledOpMap.put(objectUuid, newPropertyValue(objectRef,
                     DISABLED_OPERATIONS, disabledOps));
            }
         } else {
            // Disabled operations were not fetched,
            // set it to an empty list
            _logger.info("Effective role was not fetched correctly for object - " + objectUuid);
            // Every uid in objectRefs receives an entry, so callers can always look it up.
            disabledOpMap.put(objectUuid, newPropertyValue(objectRef,
                  DISABLED_OPERATIONS, new String[0]));
         }
      }
      return disabledOpMap;
   }

   /**
    * Writes the looked-up value into slot propertyIndex of each item; a uid missing from
    * propertyMap leaves a null there.
    */
   private void updateResultItemMapWithPropertyValue(Map<String, ResultItem> riMap,
         Map<String, PropertyValue> propertyMap, int propertyIndex) {
      for (String objectUuid : riMap.keySet()) {
         ResultItem ri = riMap.get(objectUuid);
         PropertyValue pv = propertyMap.get(objectUuid);
         ri.properties[propertyIndex] = pv;
      }
   }

   /**
    * Removes null slots from each item that has any, so consumers never see null PropertyValues.
    * Afterwards slot positions no longer match the requested property order, and items with no
    * properties are left as they are.
    */
   private void fixResultSetIfNeeded(ResultSet resultSet) {
      if (ArrayUtil.isNullOrEmpty(resultSet.items)) {
         return;
      }
      for (ResultItem ri : resultSet.items) {
         if (ArrayUtil.isNullOrEmpty(ri.properties)) {
            continue;
         }
         if (isFixNeeded(ri.properties)) {
            List<PropertyValue> fixedProps = new ArrayList<PropertyValue>();
            for (Object value : ri.properties) {
               if (value != null) {
                  fixedProps.add((PropertyValue)value);
               }
            }
            ri.properties = ArrayUtil.toArray(fixedProps, PropertyValue.class);
         }
      }
   }

   /**
    * True as soon as a single slot is null.
    */
   private boolean isFixNeeded(PropertyValue[] propValues) {
      for (Object value : propValues) {
         if (value == null) {
            return true;
         }
      }
      return false;
   }

   /**
    * Concatenates the property names of all specs in order and keeps duplicates, so each
    * occurrence gets its own slot.
    */
   private List<String> extractProperties(PropertySpec[] pSpecs) {
      List<String> properties = new ArrayList<String>();
      for (PropertySpec pSpec : pSpecs) {
         properties.addAll(Arrays.asList(pSpec.propertyNames));
      }
      return properties;
   }

   private PropertyValue newPropertyValue(Object object, String propertyName, Object value) {
      PropertyValue pv = new PropertyValue();
      pv.resourceObject = object;
      pv.propertyName = propertyName;
      pv.value = value;
      return pv;
   }

   /**
    * Unions the privileges of all roles in the effective role, resolving each role id against the
    * object's server guid; unknown roles (null) are skipped. For example, roles with privileges
    * {A,B} and {B,C} give {A,B,C} in unspecified order.
    */
   private String[] getGrantedPrivileges(int[] effectiveRole, Object objectRef) throws Exception {
      Set<String> grantedPrivileges = new HashSet<String>();
      String serviceUuid = _objRefService.getServerGuid(objectRef);
      for (int roleId : effectiveRole) {
         AuthorizationManager.Role r = VCAuthorizationUtil.getRole(roleId, serviceUuid);
         if (r != null) {
            for (String grantedPrivilege : r.privilege) {
               grantedPrivileges.add(grantedPrivilege);
            }
         }
      }
      return grantedPrivileges.toArray(new String[0]);
   }

   @Override
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder,Datacenter,ComputeResource,HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource,ResourcePool,Network,DistributedVirtualPortgroup,Datastore,StoragePod,OpaqueNetwork")
   public RoleData[] getRolesInfo(final ManagedObjectReference objectRef)
         throws Exception {
      RoleData[] result = null;
      // Legacy path: wraps every role returned by VCAuthorizationUtil.getRoles for the object's
      // server; otherwise the adapter supplies the roles.
      if (VCAuthorizationUtil.useLegacyPermissionsCheck(objectRef)) {
         AuthorizationManager.Role[] roles = VCAuthorizationUtil.getRoles(objectRef.getServerGuid(), true);
         result = new RoleData[roles.length];
         for (int i = 0; i < roles.length; ++i) {
            result[i] = new RoleData(roles[i]);
         }
      } else {
         result = _authzPropAdapter.getRolesInfo(objectRef);
      }
      return result;
   }

   @Override
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder,Datacenter,ComputeResource,HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource,ResourcePool,Network,DistributedVirtualPortgroup,Datastore,StoragePod,OpaqueNetwork")
   public PrivilegeInfo getSystemPrivileges(final ManagedObjectReference objRef)
         throws Exception {
      PrivilegeInfo result = new PrivilegeInfo();
      // Legacy path: gathers localization keys for each privilege id and its group, resolves them
      // in one LocalizationUtil call and stores the key-to-text map beside the PrivilegeData
      // array, whose order follows the server's privilege list.
      if (VCAuthorizationUtil.useLegacyPermissionsCheck(objRef)) {
         ArrayList<String> keys = new ArrayList<String>();
         PrivilegeData[] privilegeData = null;
         AuthorizationManager.Privilege[] privileges = VCAuthorizationUtil.getSystemPrivileges(objRef.getServerGuid());
         privilegeData = new PrivilegeData[privileges.length];
         int i = 0;
         for (AuthorizationManager.Privilege item : privileges) {
            AuthorizationUtil.addPrivilegeLocalizationKeys(item.privId, keys);
            String groupKey = item.privGroupName;
            AuthorizationUtil.addGroupLocalizationKeys(groupKey, keys);
            privilegeData[i++] = new PrivilegeData(item);
         }
         Map<String, String> properties = LocalizationUtil.getLocalizedMessage(keys.toArray(new String[0]),
               (KeyAnyValue[][])null);
         result.properties = properties;
         result.privilegeData = privilegeData;
      } else {
         // The adapter's PrivilegeInfo replaces the empty one created above.
         result = _authzPropAdapter.getSystemPrivileges(objRef);
      }
      return result;

   }

   @Override
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder,Datacenter,ComputeResource,HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource,ResourcePool,Network,DistributedVirtualPortgroup,Datastore,StoragePod,OpaqueNetwork")
   public PermissionInfo[] getEntityPermission(final ManagedObjectReference objRef)
         throws Exception {
      PermissionInfo[] result = null;
      if (VCAuthorizationUtil.useLegacyPermissionsCheck(objRef)) {
         List<PermissionInfo> pInfos = new ArrayList<PermissionInfo>();
         // Legacy path: asks the VC AuthorizationManager of the object's server for its
         // permissions; the true argument includes permissions inherited from ancestor entities.
         VcService service = VimSessionUtil.getService(objRef.getServerGuid());
         AuthorizationManager authManager = (AuthorizationManager) ManagedObjectUtil
               .getManagedObject(service.getServiceInstanceContent()
                     .authorizationManager);
         AuthorizationManager.Permission[] permissions = authManager.retrieveEntityPermissions(objRef, true);
         for (AuthorizationManager.Permission permission : permissions) {
            PermissionInfo pInfo = getPermissionInfo(permission);
            pInfos.add(pInfo);
         }
         // Each permission is converted independently, so a failed role lookup costs only that
         // entry's label.
         result = ArrayUtil.toArray(pInfos, PermissionInfo.class);
      } else {
         result = _authzPropAdapter.getEntityPermission(objRef);
      }
      return result;
   }

   /**
    * Any exception during the role lookup, including a null role, is logged and leaves the label
    * null while still returning the permission data.
    */
   private PermissionInfo getPermissionInfo(AuthorizationManager.Permission permission) {
      PermissionInfo pInfo = new PermissionInfo();
      PermissionData data = VCAuthorizationUtil.toPermissionData(permission);
      try {
         AuthorizationManager.Role role = VCAuthorizationUtil.getRole(permission.roleId, permission.entity.getServerGuid());
         pInfo.label = role.info.label;
      } catch (Exception e) {
         _logger.warn("Failed to retrieve role information:", e);
      }
      pInfo.permission = data;
      return pInfo;
   }

   @Override
   @type("vsphere:vSphereClientInstance")
   public RoleProviderData[] getRoleProviders(URI object) {
      // The list starts with the authorization root node, when it qualifies, and is followed by
      // each VC in every linked group whose root folder uses the legacy permissions check.
      List<RoleProviderData> result = new LinkedList<RoleProviderData>();
      LinkedVcGroupRegistry vcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistry();
      LinkedVcGroup[] linkedVcGroups = vcGroupRegistry.getLinkedVcGroups();
      // Adding AuthorizationService on top of the providers list
      RoleProviderData rpd = getAuthzRoleProvider();
      if (rpd != null) {
         result.add(rpd);
      }

      // Adding the legacy VC AuthorizationManager(s) to the providers list
      for (LinkedVcGroup group : linkedVcGroups) {
         Collection<VcService> vcServices = group.getVcServices();
         for (VcService service : vcServices) {
            ServiceInstanceContent content  = service.getServiceInstanceContent();
            ManagedObjectReference rootFolder = content.rootFolder;
            if (VCAuthorizationUtil.useLegacyPermissionsCheck(rootFolder)) {
               rpd = new RoleProviderData();
               // Legacy providers are identified by their root folder, labelled with the service
               // name and tagged with the service version.
               rpd.label = VcServiceUtil.getServiceName(rootFolder.getServerGuid());
               rpd.version = service.getServiceVersion();
               rpd.provider = rootFolder;
               result.add(rpd);
            }
         }
      }

      return result.toArray(new RoleProviderData[result.size()]);
   }

   /**
    * Always throws; the original exception becomes the cause of the RuntimeFault so its stack
    * trace is kept.
    */
   private void throwRuntimeFault(String message, Exception e)
         throws RuntimeFault {
      RuntimeFault newFault = new RuntimeFault(message);
      newFault.initCause(e);
      throw newFault;
   }

   /**
    * The authorization root node is offered as a provider only when the data service reports a
    * non-empty grantedPrivileges list for it. An empty list, a null list or any exception makes
    * this return null, and the node is then left out.
    */
   private RoleProviderData getAuthzRoleProvider() {
      RoleProviderData result = null;
      Object provider = AuthorizationObjectUtil.ROOT_NODE_URI;
      try {
         String[] privileges = (String[])QueryUtil.getProperty(_dataService, provider, "grantedPrivileges");
         if (ArrayUtil.isNullOrEmpty(privileges)) {
            return null;
         }
         result = new RoleProviderData();
         result.label = VimServicesUtil.getLocalizedString("AuthzService.roleProvider");
         result.provider = provider;
         return result;
      } catch (Exception e) {
         return null;
      }
   }
}
