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
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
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
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.data.QueryDataUtil;
import com.vmware.vise.vim.security.AuthorizationService;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.PermissionInfo;
import com.vmware.vise.vim.security.data.PrivilegeData;
import com.vmware.vise.vim.security.data.PrivilegeInfo;
import com.vmware.vise.vim.security.data.RoleData;
import com.vmware.vise.vim.security.data.RoleProviderData;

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
 * Implementation of the AuthorizationService Interface on the client
 * tier. Provides methods to check for permissions on a list of managed
 * objects and get the available privileges for a list of managed objects.
 */
public class AuthorizationServiceImpl
     implements AuthorizationService,
   PropertyProviderAdapter,
   PropertyProviderBean {

   private DataService _dataService;
   
   private ObjectReferenceService _objRefService;

   /**
    * This property is queried from the data service as an int[] of role ids. The granted
    * privileges are derived from those ids.
    */
   private static final String EFFECTIVE_ROLE = "effectiveRole";

   private static final String GRANTED_PRIVILEGES = "grantedPrivileges";
   
   /**
    * This is the property name queried from the data service. Its values are returned to callers
    * under DISABLED_OPERATIONS.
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
      StoragePod.class.getSimpleName()
   };

   private static final Log _logger = LogFactory.getLog(AuthorizationServiceImpl.class);

   public AuthorizationServiceImpl(DataService dataService, DataServiceExtensionRegistry reg,
      ObjectReferenceService objRefService) {
      _dataService = dataService;
      _objRefService = objRefService;
      // Both fields are assigned before this instance is handed to the registry.
      reg.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.security.AuthorizationService#
    * checkPrivileges(com.vmware.vim.binding.vmodl.ManagedObjectReference[],
    * java.lang.String[])
    */
   @Override
   public boolean checkPrivileges(ManagedObjectReference[] objects, String[] requiredPrivileges)
      throws Exception {

      // A null object list or null requirement list means there is nothing to check, so the call
      // passes. An empty object array also passes, because the loop never runs.
      if (objects == null || requiredPrivileges == null) {
         return true;
      }

      // There is one entry per distinct uid, in no particular order.
      PropertyValue[] grantedPrivileges = getPrivileges(objects);

      for (PropertyValue item : grantedPrivileges) {
         String[] privileges = (String[]) item.value;

         // Every object must grant every required privilege. The first object that does not makes
         // the whole check false.
         boolean privilegesGranted =
               AuthorizationUtil.isPrivilegeGranted(requiredPrivileges, privileges);
         if (!privilegesGranted) {
            return false;
         }
      }
      return true;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.security.AuthorizationService#
    * getPrivileges(com.vmware.vim.binding.vmodl.ManagedObjectReference[])
    */
   @Override
   @Deprecated
   public PropertyValue[] getPrivileges(ManagedObjectReference[] objects)
      throws Exception {
      
      // The values come from a HashMap, so the order does not follow the input. Objects sharing a
      // uid collapse into one entry.
      return getPrivilegesInternal(objects).values().toArray(new PropertyValue[0]);
      

   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.vise.vim.security.AuthorizationService#checkDisabledOperations
    * (com.vmware.vim.binding.vmodl.ManagedObjectReference[], java.lang.String[])
    */
   @Override
   public boolean checkDisabledOperations(ManagedObjectReference[] objects,
         String[] requestedOperationNames) throws Exception {
      
      // Null inputs pass, as in checkPrivileges.
      if (objects == null || requestedOperationNames == null) {
         return true;
      }

      PropertyValue[] disabledOperations = getDisabledOperations(objects);

      for (PropertyValue item : disabledOperations) {
         String[] operations = (String[]) item.value;

         // The first object that disallows any requested operation makes the whole check false.
         boolean operationsAllowed =
               AuthorizationUtil.isOperationAllowed(requestedOperationNames, operations);
         if (!operationsAllowed) {
            return false;
         }
      }
      return true;
   
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.vmware.vise.vim.security.AuthorizationService#getDisabledOperations
    * (com.vmware.vim.binding.vmodl.ManagedObjectReference[])
    */
   @Override
   public PropertyValue[] getDisabledOperations(ManagedObjectReference[] objects)
         throws Exception {
      
      return getDisabledOperationsInternal(objects)
            .values().toArray(new PropertyValue[0]);
   
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.data.query.PropertyProviderAdapter#getProperties(com.vmware.vise.data.query.PropertyRequestSpec)
    */
   public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {

      Object[] moRefs = propertyRequestSpec.objects;
      List<String> requiredProperties = extractProperties(propertyRequestSpec.properties);

      // Items are keyed by uid. Each item's properties array has one slot per requested name,
      // counted across all property specs. For example, two specs asking for 1 and 2 names give 3
      // slots.
      Map<String, ResultItem> resultItems = createResultItemMap(moRefs, requiredProperties);
      ResultSet resultSet = new ResultSet();
      // The array is taken before any value is filled in. The loop below writes into these same
      // ResultItem objects, so the array still sees the values.
      resultSet.items = resultItems.values().toArray(new ResultItem[0]);

      List<Exception> propertyExceptions = new ArrayList<Exception>();
      resultSet.totalMatchedObjectCount = resultSet.items.length;

      // Each map is fetched at most once, even if its property name is requested several times.
      Map<String, PropertyValue> privilegeMap = null;
      Map<String, PropertyValue> disabledOperationsMap = null;

      // The index i is the slot in every item's properties array. Slots for unsupported or failed
      // properties stay null.
      for (int i = 0; i < requiredProperties.size(); i++) {
         String propertyName = requiredProperties.get(i);
         if (DISABLED_OPERATIONS.equals(propertyName)) {
            try {
               if (disabledOperationsMap == null) {
                  disabledOperationsMap = getDisabledOperationsInternal(moRefs);
               }
               // On a fetch failure, the exception is recorded and the remaining properties are
               // still processed.
               updateResultItemMapWithPropertyValue(resultItems, disabledOperationsMap, i);
            } catch (Exception e) {
               propertyExceptions.add(e);
            }
         } else if (GRANTED_PRIVILEGES.equals(propertyName)) {
            try {
               if (privilegeMap == null) {
                  privilegeMap = getPrivilegesInternal(moRefs);
               }
               updateResultItemMapWithPropertyValue(resultItems, privilegeMap, i);
            } catch (Exception e) {
               propertyExceptions.add(e);
            }
         } else {
            _logger.error("AuthorizationService called for an unsupported property " +
                  "- " + propertyName);
            propertyExceptions.add(new UnsupportedPropertyException(
                   VimServicesUtil.getLocalizedString("AuthService.unsupportedProperty")));
         }
      }

      // When there are no errors, every slot is filled: both internal maps hold an entry for every
      // uid of moRefs. Nulls are therefore compacted only after a failure.
      if (propertyExceptions.size() > 0) {
         resultSet.error = new CompositeException(propertyExceptions);
         // After compaction, positions no longer match the requested names. Each PropertyValue
         // carries its own propertyName.
         fixResultSetIfNeeded(resultSet);
      }
      return resultSet;
   }

   private TypeInfo[] getProvidedTypeInfos() {
      List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();

      for (String type : MO_TYPES) {
         TypeInfo typeInfo = new TypeInfo();
         typeInfo.type = type;
         typeInfo.properties = new String[]{GRANTED_PRIVILEGES, DISABLED_OPERATIONS};
         typeInfos.add(typeInfo);
      }
      return typeInfos.toArray(new TypeInfo[0]);
   }

   /*
    * Create a map of resource objects for all requested resource objects.
    * 
    * @params resourceObjects Array that contains all the resource objects
    * that are requested by the client.
    * 
    * @params properties List of all the properties requested by the client.
    */
   private Map<String, ResultItem> createResultItemMap(Object[] resourceObjects,
         List<String> properties) {

      Map<String, ResultItem> map = new HashMap<String, ResultItem>();

      for (Object o : resourceObjects) {
         // Set up the list of properties
         ResultItem item = new ResultItem();
         item.resourceObject = o;
         // Ensure the correct size is set for the properties
         item.properties = new PropertyValue[properties.size()];
         // This uid must be computed the same way as the keys of the internal maps, or
         // updateResultItemMapWithPropertyValue writes nulls.
         map.put(_objRefService.getUid(o), item);
      }

      return map;
   }

   /*
    * This method returns the privileges that are available
    * on the set of target Managed Objects passed in
    *
    * @param reqManagedObjs Array of managed object references that
    * the privileges are required for.
    *
    * @return Map of object uid to a PropertyValue that contains the
    * array of privileges available on that managed object.
    *
    * @throws Exception if there is a failure in retrieving the
    * effective roles or the roles of the managed objects
    */
   private Map<String, PropertyValue> getPrivilegesInternal(Object[] reqManagedObjs)
         throws Exception {

      Map<String, PropertyValue> values = new HashMap<String, PropertyValue>();

      if (reqManagedObjs == null) {
         return values;
      }

      // The catch below always throws, so properties is null here only if getProperties itself
      // returned null.
      Map<String, List<ResultItem>> properties = null;
      try {
         properties = QueryDataUtil.getProperties(_dataService,
               reqManagedObjs,
               new String[]{EFFECTIVE_ROLE});
      } catch (Exception ex) {
         _logger.error(String.format("Error while fetching effective role for %s : %s",
               Arrays.toString(reqManagedObjs),
               ex.getMessage()));
         // This always throws a RuntimeFault with the original exception as its cause. The loop
         // below is not reached.
         throwRuntimeFault(VimServicesUtil.getLocalizedString(
               "AuthService.computePermissionFailure"), ex);
      }

      for (Object mo : reqManagedObjs) {
         String uid = _objRefService.getUid(mo);

         // An object without role data still gets an entry, holding an empty privilege array, so
         // callers see every requested object.
         if (properties == null || properties.get(uid) == null) {
            _logger.info("Effective role missing for: " + uid);
            values.put(uid, newPropertyValue(mo, GRANTED_PRIVILEGES, new String[0]));
            continue;
         }

         List<ResultItem> roleResults = properties.get(uid);
         // Only the first result item per uid is used.
         ResultItem roleResult = roleResults.get(0);
         if (roleResult.properties.length == 0) {
            _logger.info("Effective role value missing for: " + uid);
            values.put(uid, newPropertyValue(mo, GRANTED_PRIVILEGES, new String[0]));
         } else {
            // The first property value is expected to be an int[] of role ids. Any other type
            // fails with a ClassCastException.
            int[] roleIds = (int[]) roleResult.properties[0].value;

            String[] privileges = getGrantedPrivileges(roleIds, mo);
            values.put(uid, newPropertyValue(mo, GRANTED_PRIVILEGES, privileges));
         }
      }
      
      return values;
   }
   
   /*
    * This method returns the operations that are disabled
    * on the set of target Managed Objects passed in
    *
    * @param reqManagedObjs Array of managed object references that
    * the disabled operations are required for.
    *
    * @return Map of object uid to a PropertyValue that contains the
    * array of disabled operations on that managed object. Objects for
    * which no disabled methods are returned get an empty array.
    *
    * @throws Exception if there is a failure in retrieving the
    * disabled methods of the managed objects
    */
   public Map<String, PropertyValue> getDisabledOperationsInternal(Object[] reqManagedObjs)
         throws Exception {

      Map<String, PropertyValue> values = new HashMap<String, PropertyValue>();
      if (reqManagedObjs == null) {
         return values;
      }

      Map<String, List<ResultItem>> properties = null;
      try {
         properties = QueryDataUtil.getProperties(_dataService, reqManagedObjs,
               new String[]{DISABLED_METHODS});
      } catch (Exception ex) {
         _logger.error("Error fetching disabled methods.", ex);
         throwRuntimeFault(VimServicesUtil.getLocalizedString(
               "AuthService.computePermissionFailure"), ex);
      }
      
      for (Object mo : reqManagedObjs) {
         String uid = _objRefService.getUid(mo);

         // A missing entry gives an empty array, so every requested object appears in the map.
         if (properties == null || properties.get(uid) == null) {
            _logger.info("Effective role was not fetched correctly for object - " + uid);
            values.put(uid, newPropertyValue(mo, DISABLED_OPERATIONS, new String[0]));
            continue;
         }

         List<ResultItem> roleResults = properties.get(uid);
         // Only the first result item per uid is used.
         ResultItem roleResult = roleResults.get(0);
         if (roleResult.properties.length == 0) {
            _logger.info("Disabled operations not fetched correctly for object - " + uid);
            values.put(uid, newPropertyValue(mo, DISABLED_OPERATIONS, new String[0]));
         } else {
            // When more than one property value is returned, the disabled
            // methods are taken from the second one.
            String[] disabledOperations = roleResult.properties.length > 1 ?
                  (String[]) roleResult.properties[1].value : 
                  (String[]) roleResult.properties[0].value;
            values.put(uid, newPropertyValue(mo, DISABLED_OPERATIONS, disabledOperations));
         }
      }
      
      return values;
   }

   /*
    * Update the specified list of result items with property values corresponding to a
    * particular property
    *
    * @param resultItems Map object to be updated with property value. Note that the
    * access is via the key in the map.
    *
    * @param propertyValues List of PropertyValue objects that contain property value for
    * a particular resource object.
    *
    * @param indexWithinResult Int that specifies the index within the list of property
    * values for a particular resource object.
    */
   private void updateResultItemMapWithPropertyValue(
         Map<String, ResultItem> resultItems,
         Map<String, PropertyValue> propertyValues,
         int indexWithinResult) {

      for (String key : resultItems.keySet()) {
         ResultItem resultItem = resultItems.get(key);
         PropertyValue value = propertyValues.get(key);

         // The value is null when the uid has no entry in propertyValues.
         resultItem.properties[indexWithinResult] = value;
      }
   }

   /*
    * Fix the result set to remove nulls introduced in the process of
    * data mashup.
    *
    * @param resultSet ResultSet data structure that contains all the
    * result items/property values returned to the client.
    */
   private void fixResultSetIfNeeded(ResultSet resultSet) {
      // Nulls are removed item by item. Items without properties are left as they are.
      if (ArrayUtil.isNullOrEmpty(resultSet.items)) {
         return;
      }
      for (ResultItem item : resultSet.items) {
         if (ArrayUtil.isNullOrEmpty(item.properties)) {
            continue;
         }
         if (isFixNeeded(item.properties)) {
            List<PropertyValue> properties = new ArrayList<PropertyValue>();

            for (PropertyValue o : item.properties) {
               if (o != null) {
                  properties.add(o);
               }
            }
            // The compacted array can be shorter than the number of requested names.
            item.properties = ArrayUtil.toArray(properties, PropertyValue.class);
         }
      }
   }

   /*
    * Returns a boolean to indicate if property values need to be massaged
    * in order to eliminate nulls introduced as a result of data mashup.
    *
    * @param values Array of Objects that contain property values for a particular
    * resource object.
    *
    * @return Boolean value that indicate if the values need to be collapsed to
    * eliminate nulls. True if nulls present in the array
    */
   private boolean isFixNeeded(PropertyValue[] values) {
      for (PropertyValue value : values) {
         if (value == null) {
            return true;
         }
      }
      return false;
   }

   /*
    * Method that extracts each requested property out of property
    * specs requested by the client. If multiple properties are requested
    * for an entity, they are flattened as a list of properties from each
    * property spec
    *
    * @param propertySpecs Array of property specs from which properties
    * are extracted.
    *
    * @return List of strings that represent requested properties
    */
   private List<String> extractProperties(PropertySpec[] propertySpecs) {
      List<String> properties = new ArrayList<String>();

      // Names are flattened in spec order. Duplicates are kept, and each gets its own slot.
      for (PropertySpec propertySpec : propertySpecs) {
         properties.addAll(Arrays.asList(propertySpec.propertyNames));
      }

      return properties;
   }

   /*
    * Get a PropertyValue object based on object, property name and value.
    *
    * @param resourceObj Object that represents the resource.
    *
    * @param propertyName Property name that value corresponds to
    *
    * @param value Value of the property that is to be set in
    * PropertyValue object
    *
    * @return PropertyValue object that contains all of the above info
    */
   private PropertyValue newPropertyValue(Object resourceObj, String propertyName, Object value) {
      PropertyValue result = new PropertyValue();
      result.resourceObject = resourceObj;
      result.propertyName = propertyName;
      result.value = value;
      return result;
   }

   private String[] getGrantedPrivileges(int[] roleIds, Object moRef) throws Exception {

      // The set merges privileges shared by several roles. The returned array has no particular
      // order.
      Set<String> resultSet = new HashSet<String>();
      // Role ids are resolved against the server that owns the object.
      String moServiceGuid = _objRefService.getServerGuid(moRef);

      for (int id : roleIds) {
         AuthorizationManager.Role role = AuthorizationUtil.getRole(id, moServiceGuid);

         // An unknown role, or one with no privileges, adds nothing.
         if (role != null && role.privilege != null) {
            for (String priv : role.privilege) {
               resultSet.add(priv);
            }
         }
      }

      return resultSet.toArray(new String[0]);
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vise.vim.security.AuthorizationService#
    * getRolesInfo(ManagedObjectReference)
    */
   @Override
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder," +
         "Datacenter,ComputeResource,HostSystem,VirtualMachine," +
         "VirtualApp,ClusterComputeResource,ResourcePool,Network," +
         "DistributedVirtualPortgroup,Datastore,StoragePod")
   public RoleData[] getRolesInfo(ManagedObjectReference mo) throws Exception {
      RoleData[] roleDataArray = null;
      String mobServerGuid = mo.getServerGuid();

      AuthorizationManager.Role[] roles = AuthorizationUtil.getRoles(mobServerGuid, true);
      // The array holds one RoleData per role, in the order the roles were returned.
      roleDataArray = new RoleData[roles.length];
      for (int i = 0; i < roles.length; i++) {
         AuthorizationManager.Role role = roles[i];
         roleDataArray[i] = new RoleData(role);
      }
      return roleDataArray;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.security.AuthorizationService#getSystemPrivileges(ManagedObjectReference)
    */
   @Override
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder," +
         "Datacenter,ComputeResource,HostSystem,VirtualMachine," +
         "VirtualApp,ClusterComputeResource,ResourcePool,Network," +
         "DistributedVirtualPortgroup,Datastore,StoragePod")
   public PrivilegeInfo getSystemPrivileges(ManagedObjectReference mo)
         throws Exception {
      PrivilegeInfo privilegeInfo = new PrivilegeInfo();

      ArrayList<String> resKeys = new ArrayList<String>();

      String mobServerGuid = mo.getServerGuid();
      PrivilegeData privilegeData = null;
      AuthorizationManager.Privilege[] privileges =
            AuthorizationUtil.getSystemPrivileges(mobServerGuid);

      // The array is filled in the order of the privileges returned. resKeys collects the
      // localization keys for both privileges and their groups.
      PrivilegeData[] privilegeDataArray = new PrivilegeData[privileges.length];
      int i = 0;
      for (AuthorizationManager.Privilege priv : privileges) {
         AuthorizationUtil.addPrivilegeLocalizationKeys(priv.privId, resKeys);
         AuthorizationUtil.addGroupLocalizationKeys(priv.privGroupName, resKeys);
         privilegeData = new PrivilegeData(priv);
         privilegeDataArray[i++] = privilegeData;
      }

      // No substitution values are supplied for the localization keys.
      KeyAnyValue[][] allDynamicValues = null;

      privilegeInfo.properties = LocalizationUtil.getLocalizedMessage
            (resKeys.toArray(new String[0]), allDynamicValues);
      privilegeInfo.privilegeData = privilegeDataArray;
      return privilegeInfo;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.security.AuthorizationService#getEntityPermission(ManagedObjectReference)
    */
   @type( "VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder," +
         "Datacenter,ComputeResource,HostSystem,VirtualMachine," +
         "VirtualApp,ClusterComputeResource,ResourcePool,Network," +
         "DistributedVirtualPortgroup,Datastore,StoragePod")
   public PermissionInfo[] getEntityPermission(ManagedObjectReference mo) throws Exception {

      AuthorizationManager.Permission[] permissions;

      List<PermissionInfo> permissionInfoArray = new ArrayList<PermissionInfo>();

      // The authorization manager belongs to the vCenter that owns mo.
      ManagedObjectReference authorizationMgrRef = (ManagedObjectReference)
            VimSessionUtil.getService(mo.getServerGuid())
                  .getServiceInstanceContent().authorizationManager;
      AuthorizationManager authMgr =
            (AuthorizationManager) ManagedObjectUtil.getManagedObject(authorizationMgrRef);
      // true asks for inherited permissions as well as those set on mo itself.
      permissions = authMgr.retrieveEntityPermissions(mo, true);

      for (int i = 0; i < permissions.length; i++) {
         PermissionInfo permissionInfo = getPermissionInfo(permissions[i]);
         permissionInfoArray.add(permissionInfo);
      }

      return ArrayUtil.toArray(permissionInfoArray, PermissionInfo.class);
   }

   /*
    * Returns PermissionInfo object for given Permission object
    *
    * @param permission AuthorizationManager Permission object for
    * which the corresponding PermissionInfo is returned.
    *
    * @return PermissionInfo object for given AuthorizationManager Permission object
    */
   private PermissionInfo getPermissionInfo(AuthorizationManager.Permission permission) {
      PermissionInfo permissionInfo = new PermissionInfo();
      // The permission data is converted before the role lookup, so it is present even when that
      // lookup fails.
      PermissionData permissionData = AuthorizationUtil.toPermissionData(permission);
      try {
         AuthorizationManager.Role role =
               AuthorizationUtil.getRole(permission.roleId, permission.entity.getServerGuid());
         permissionInfo.label = role.info.label;
      } catch (Exception ex) {
         // The label stays unset if the role cannot be retrieved
         _logger.warn("Failed to retrieve role information:", ex);
      }
      permissionInfo.permission = permissionData;
      return permissionInfo;
   }

   /* (non-Javadoc)
    * @see com.vmware.vise.vim.security.AuthorizationService#getRoleProviders(URI)
    */
   @type("vsphere:vSphereClientInstance")
   public RoleProviderData[] getRoleProviders(URI requestorContext) {
      List<RoleProviderData> roleProviders = new LinkedList<RoleProviderData>();

      LinkedVcGroup[] vcGroups = VimSessionUtil.getLinkedVcGroupRegistry().getLinkedVcGroups();

      for (int i = 0, len = vcGroups.length; i < len; i++) {
         @SuppressWarnings("unchecked")
         Collection<VcService> services = (Collection<VcService>) (Collection) vcGroups[i].getVcServices();
         for (VcService service : services) {
            // The root folder stands for the whole vCenter. Its server GUID also yields the label.
            ManagedObjectReference roleProviderMo = service.getServiceInstanceContent().rootFolder;
            RoleProviderData roleProvider = new RoleProviderData();
            roleProvider.label = VcServiceUtil.getServiceName(roleProviderMo.getServerGuid());
            roleProvider.version = service.getServiceVersion();
            roleProvider.provider = roleProviderMo;
            roleProviders.add(roleProvider);
         }
      }
      return roleProviders.toArray(new RoleProviderData[roleProviders.size()]);
   }

   /**
    * This method always throws. initCause keeps the original exception in the chain.
    */
   private void throwRuntimeFault(String message, Exception e) throws RuntimeFault {
      RuntimeFault runTimeFault = new RuntimeFault(message);
      runTimeFault.initCause(e);
      throw runTimeFault;
   }
}
