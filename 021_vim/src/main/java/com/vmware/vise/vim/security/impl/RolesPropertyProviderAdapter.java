package com.vmware.vise.vim.security.impl;

import com.vmware.cis.authz.PermissionTypes;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.NameValuePair;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationService;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationServiceManager;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.PermissionForRoleData;
import com.vmware.vise.vim.security.util.VCAuthorizationUtil;

import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Role property is an annotation for a local role object
 * which describes all permissions which has
 * been defined for this role.
 */
public class RolesPropertyProviderAdapter implements PropertyProviderAdapter {

   public RolesPropertyProviderAdapter(
      DataServiceExtensionRegistry extensionRegistry,
      AuthorizationServiceManager authzMgr, QueryExecutor queryExecutor,
      ObjectReferenceService objectReferenceService) {
      this._extensionRegistry = extensionRegistry;
      this._authzMgr = authzMgr;
      this._queryExecutor = queryExecutor;
      this._objectReferenceService = objectReferenceService;
   }

   /**
    * Register this class as a DataQueryAdapter.
    * Register to provide the #RolesPropertyProviderAdapter.PERM_FOR_ROLE
    * property for all objects.
    */
   public void initialize() {
      _extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * Initialize the corresponding #com.vmware.vise.data.query.TypeInfo
    * object for the providing property.
    * @return the #com.vmware.vise.data.query.TypeInfo objects describing what
    * type of objects this adapter provides.
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo typeInfo = new TypeInfo();
      // Registering for every type means getProperties can receive any kind of object. Anything
      // that is not a ManagedObjectReference fails its cast in getResultItemFromVc and ends up in
      // rs.error.
      typeInfo.type = "*"; // all types
      typeInfo.properties = new String[] { PERM_FOR_ROLE };

      return new TypeInfo[] { typeInfo };
   }

   /**
    * Implementation of the
    * {@link #com.vmware.vise.data.query.PropertyProviderAdapter
    * #getProperties(com.vmware.vise.data.query.PropertyRequestSpec)}
    * function.
    *
    * The implementation assumes that there will be no more than one property
    * requested. Also the provider will fail to work properly if the PropertySpec
    * has more than one ParamaterSpec - note that everything in the PropertySpec
    * is optional, and so is the parameters field.
    */
   public ResultSet getProperties(PropertyRequestSpec requestSpec) {
      ValidationUtil.paramsNotNull(new Object[] { requestSpec });
      Object[] providedObjects = requestSpec.objects;
      PropertySpec[] requestedProperties = requestSpec.properties;
      // Missing objects, properties or parameters make the method return null rather than an empty
      // ResultSet.
      if(providedObjects == null || providedObjects.length < 1) {
         _logger.error("permissionForRole Expects atleast one object");
         return null;
      }

      if(requestedProperties == null || requestedProperties.length < 1) {
         _logger.error("permissionForRole Expects atleast one property");
         return null;
      }

      // Only the first property and its first parameter are read; any further ones are ignored.
      PropertySpec requestedProp = requestedProperties[0];
      ParameterSpec[] paramSpec = requestedProp.parameters;

      if(paramSpec == null || paramSpec.length < 1) {
         _logger.error("permissionForRole Expects needs one role id parameter");
         return null;
      }

      // The parameter must be an AMF ASObject holding the role id as a string under "roleId". Any
      // other shape throws here, before the per-object try block.
      ASObject obj = (ASObject)requestedProp.parameters[0].parameter;
      String roleId = (String)obj.get("roleId");

      ResultSet rs = new ResultSet();
      List<ResultItem> resultItems =
         new ArrayList<ResultItem>(providedObjects.length);
      for(Object providedObject : providedObjects) {
         try {
            // roleId is parsed once per object, so a non-numeric id fails every object. A failing
            // object is left out of items, and rs.error keeps only the last failure while the
            // other items are still returned.
            ResultItem newItem =
               getResultItemFromVc(providedObject, Integer.parseInt(roleId));
            resultItems.add(newItem);
         } catch (Exception e) {
            _logger.error("Failed to get role info: ", e);
            rs.error = e;
         }
      }

      rs.items =
         ArrayUtil.toArray(resultItems, ResultItem.class);
      return rs;
   }


   /**
    * Get the ResultItem for this object from VC
    * @param providedObject
    * @param roleId
    * @return the properties of this object in the role with roleId
    * @throws Exception
    */
   private ResultItem getResultItemFromVc(Object providedObject,
      int roleId) throws Exception {
      ManagedObjectReference objRef =
         (ManagedObjectReference)providedObject;
      ResultItem item = new ResultItem();
      item.resourceObject = objRef;
      // Permissions are read from the VC that owns objRef, found by its server GUID.
      AuthorizationManager authzManager =
         VCAuthorizationUtil.getAuthorizationManager(objRef.getServerGuid());
      AuthorizationManager.Permission[] perms =
         authzManager.retrieveRolePermissions(roleId);
      // With no permissions, the item carries the object but no properties.
      if(perms == null || perms.length == 0) {
         return item;
      }
      PropertyValue resultItem = new PropertyValue();

      // Get all the names of the affected entities and set the data
      List<Object> entities = new ArrayList<Object>();
      for(AuthorizationManager.Permission perm : perms) {
         // Compute resources are replaced by a host only for the names list;
         // resultData.permissions is still built from the original perms.
         entities.add(remapProviderIfNeeded(perm.entity));
      }
      PermissionForRoleData resultData = new PermissionForRoleData();
      resultData.names =
         getNames(ArrayUtil.toArray(entities, Object.class));
      resultData.permissions =
         VCAuthorizationUtil.toPermissionData(perms);

      // Build the result set
      resultItem.propertyName = RolesPropertyProviderAdapter.PERM_FOR_ROLE;
      resultItem.value = resultData;
      item.properties = new PropertyValue[] {resultItem};
      return item;
   }

   private String getVCName(ManagedObjectReference vcRef) {
      return VcServiceUtil.getServiceName(vcRef.getServerGuid());
   }


   /**
    * Get the result for providedObject from the Authz service.
    * @param providedObject
    * @param roleId
    * @return the properties for providedObject in role with roleId.
    * @throws Exception
    */
   private ResultItem getResultItemFromAuthz(
      Object providedObject, String roleId) throws Exception {
      ResultItem dataItem = new ResultItem();
      dataItem.resourceObject = providedObject;

      AuthorizationService service =
         _authzMgr.getSolutionService(providedObject);

      // List permission detail will return all permissions defined
      List<PermissionTypes.Info> permList =
         service.getPermissionManager().listDetail();
      List<Object> ents = new ArrayList<Object>();
      List<PermissionData> entData = new ArrayList<PermissionData>();
      for(PermissionTypes.Info perm : permList) {
         for(String roleIdStr : perm.getRoleId()) {
            if(roleIdStr != null && roleIdStr.equals(roleId)) {
               ManagedObjectReference mor =
                  service.getReference(perm.getResourceId());
               // Re-map VC
               Object ent = remapProviderIfNeeded(mor);
               ents.add(ent);
               PermissionData data =
                  VCAuthorizationUtil.toPermissionData(perm, service);
               data.entity = ent;
               entData.add(data);
            }
         }
      }
      PermissionForRoleData resultData = new PermissionForRoleData();

      // Set the entity names
      resultData.names =
         getNames(ArrayUtil.toArray(ents, Object.class));
      resultData.permissions =
         ArrayUtil.toArray(entData, PermissionData.class);

      // Build the result set
      PropertyValue resultItem = new PropertyValue();
      resultItem.propertyName = RolesPropertyProviderAdapter.PERM_FOR_ROLE;
      resultItem.value = resultData;
      dataItem.properties = new PropertyValue[] {resultItem};
      return dataItem;
   }

   /**
    * If the object is a compute resource entity, re-map to host.
    * @param object
    * @return
    */
   private Object remapProviderIfNeeded(Object object) {
      if(object instanceof ManagedObjectReference) {
         ManagedObjectReference mor = (ManagedObjectReference)object;
         if(ManagedObjectUtil.isOfType(mor, ComputeResource.class)) {
            object = getHostEntityFromResource(mor);
         }
      }
      return object;
   }

   private ManagedObjectReference getHostEntityFromResource(
      ManagedObjectReference ref) {
      try {
         ComputeResource resource = (ComputeResource)
            ManagedObjectUtil.getManagedObject(ref);
         ManagedObjectReference[] hosts = resource.getHost();
         // A resource with no hosts, or one that cannot be loaded, maps back to itself, so
         // remapping never throws.
         if(ArrayUtil.isNullOrEmpty(hosts)) {
            _logger.debug("Could not find host ref");
            return ref;
         }
         // Only the first host is used. For example, a cluster with three hosts is shown under the
         // first host alone.
         return hosts[0];
      } catch (Exception e) {
         _logger.debug(
            "Provided compute resource couldn't be converted to host");
      }
      return ref;
   }

   private NameValuePair[] getNames(Object[] objects) throws Exception{
      List<NameValuePair> result = new ArrayList<NameValuePair>();
      // Keyed by uid, so an object that appears in several permissions is queried only once.
      // Queried names are appended after all root-folder entries, in HashMap order, so the order
      // of result need not match the input order.
      Map<Object, Object> nameRequests = new HashMap<Object, Object>();
      for(Object obj : objects) {
         if(obj instanceof ManagedObjectReference) {
            ManagedObjectReference mor = (ManagedObjectReference)obj;
            // A root folder is named after its VC
            if(ManagedObjectUtil.isRootFolder(mor)) {
               result.add(
                  new NameValuePair(getVCName(mor), mor));
               continue;
            }
         }
         nameRequests.put(_objectReferenceService.getUid(obj), obj);
      }
      // Skips the query when every object was a root folder.
      if(nameRequests.size() == 0) {
         return result.toArray(new NameValuePair[result.size()]);
      }
      PropertyValue[] names =
         _queryExecutor.getProperty(
            nameRequests.values().toArray(), RolesPropertyProviderAdapter.NAME_PROPERTY);
      for(PropertyValue propValue : names) {
         NameValuePair nameValPair;
         if(propValue.value != null) {
            // Convert to string (could be any object)
            nameValPair = new NameValuePair(
               propValue.value.toString(), propValue.resourceObject);
         } else {
            // A missing name is shown as the literal text "null".
            nameValPair = new NameValuePair("null", propValue.resourceObject);
         }
         result.add(nameValPair);
      }
      return result.toArray(new NameValuePair[result.size()]);
   }

   private final DataServiceExtensionRegistry _extensionRegistry;
   private final AuthorizationServiceManager _authzMgr;
   private final QueryExecutor _queryExecutor;
   private final ObjectReferenceService _objectReferenceService;
   // The contract name of the property this provides.
   private static String PERM_FOR_ROLE =
      "vsphere:permissionForRole";

   // name property
   private static String NAME_PROPERTY = "name";
   private static final Log _logger =
      LogFactory.getLog(RolesPropertyProviderAdapter.class);
}
