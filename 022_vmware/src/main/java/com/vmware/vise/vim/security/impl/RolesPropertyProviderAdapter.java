/*
 * Serves the wildcard property vsphere:permissionForRole, which lists every permission that uses a
 * given role on the vCenter owning each requested object. getProperties validates the request and
 * reads the role id from the first property's first parameter. It then calls getResultItemFromVc
 * once per object. getResultItemFromVc fetches the role's permissions, swaps compute resources for
 * their first host, and resolves display names through getNames. getNames queries the shared
 * DataService for names but labels root folders with the vCenter name.
 */
package com.vmware.vise.vim.security.impl;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.data.PermissionForRoleData;

import flex.messaging.io.amf.ASObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will be instantiated as a singleton in a
 * {@link DataServiceExtensionRegistry} instance. It will handle
 * object references and will return the permissions of a role on them as
 * {@link PermissionForRoleData} instances.
 */
public class RolesPropertyProviderAdapter implements PropertyProviderAdapter {
   private static final Log _logger = LogFactory.getLog(RolesPropertyProviderAdapter.class);

   /**
    * Property name that is both registered and set on each returned PropertyValue; the two must
    * match for the data service to route results.
    */
   private static String PERM_FOR_ROLE = "vsphere:permissionForRole";
   private static String NAME_PROPERTY = "name";

   /**
    * Used only by getNames to resolve entity names through the data service.
    */
   private DataService _dataService;

   public RolesPropertyProviderAdapter(DataServiceExtensionRegistry registry, DataService dataService) {
      // Registration happens in the constructor, so building the adapter is enough to make it live
      // in the registry.
      registry.registerDataAdapter(this, getProvidedTypeInfos());
      _dataService = dataService;
   }

   /**
    * Returns all properties provided by this adapter
    */
   private TypeInfo[] getProvidedTypeInfos() {
      TypeInfo wildcardType = new TypeInfo();
      // The "*" type lets the property be requested on any object type, not a specific managed
      // object.
      wildcardType.type = "*";
      wildcardType.properties = new String[] { PERM_FOR_ROLE };

      return new TypeInfo[] { wildcardType };
   }

   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {
      ValidationUtil.paramsNotNull(propertyRequestSpec);
      Object[] objects = propertyRequestSpec.objects;
      PropertySpec[] propSpecs = propertyRequestSpec.properties;
      // Invalid requests return null rather than an empty ResultSet, so callers must handle a null
      // result.
      if (objects == null || objects.length < 1) {
         _logger.error("permissionForRole Expects atleast one object");
         return null;
      }

      if (propSpecs == null || propSpecs.length < 1) {
         _logger.error("permissionForRole Expects atleast one property");
         return null;
      }

      // Only the first property spec is read; any further specs in the request are ignored.
      PropertySpec permForRoleProp = propSpecs[0];
      ParameterSpec[] paramSpecs = permForRoleProp.parameters;
      if (paramSpecs == null || paramSpecs.length < 1) {
         _logger.error("permissionForRole Expects needs one role id parameter");
         return null;
      }

      // The parameter must be an AMF ASObject with a numeric "roleId" entry. Otherwise a
      // ClassCastException or NullPointerException escapes, since these lines are outside the try.
      ASObject roleParam = (ASObject) permForRoleProp.parameters[0].parameter;
      Number roleId = (Number) roleParam.get("roleId");

      ResultSet resultSet = new ResultSet();

      List<ResultItem> resultItems = new ArrayList<ResultItem>(objects.length);

      // Each object is handled on its own, so one failing object does not stop the rest.
      for (Object object : objects) {

         try {
            ResultItem resultItem = getResultItemFromVc(object, roleId.intValue());
            resultItems.add(resultItem);

         } catch (Exception e) {
            _logger.error("Failed to get role info: ", e);
            // A failing object gets no result item, and resultSet.error keeps only the last
            // failure when several occur.
            resultSet.error = e;

         }
      }

      resultSet.items = ArrayUtil.toArray(resultItems, ResultItem.class);

      return resultSet;
   }

   private ResultItem getResultItemFromVc(Object object, int roleId)
         throws Exception {
      // Objects are assumed to be managed object references; any other type throws here and is
      // logged by the caller's loop.
      ManagedObjectReference managedObjectReference = (ManagedObjectReference) object;

      ResultItem result = new ResultItem();

      result.resourceObject = managedObjectReference;

      AuthorizationManager authManager = AuthorizationUtil
            .getAuthorizationManager(managedObjectReference.getServerGuid());
      // The query is per server, so the objects' own identity is used only for its server GUID and
      // as the result's resource object.
      AuthorizationManager.Permission[] permissions = authManager.retrieveRolePermissions(roleId);

      // A role with no permissions yields an item with no properties, distinct from a failed
      // lookup, which yields no item.
      if (permissions == null || permissions.length == 0) {
         return result;
      }

      List<Object> entities = new ArrayList<Object>();

      for (AuthorizationManager.Permission perm : permissions) {
         if (perm.entity instanceof ManagedObjectReference) {
            ManagedObjectReference ref = (ManagedObjectReference) perm.entity;
            // if the entity is compute resource we convert this to host
            // since we do not want to expose Resources to the user
            if (ManagedObjectUtil.isOfType(ref, ComputeResource.class)) {
               // perm.entity is replaced in place, so toPermissionData below also reports the host
               // rather than the compute resource.
               perm.entity = getHostEntityFromResource(ref);
            }
         }

         entities.add(perm.entity);
      }

      // Names are keyed by client-side uid, so the UI can look up each permission entity's label.
      Map<String, String> entityNames = getNames(ArrayUtil.toArray(entities, Object.class));

      PermissionForRoleData permissionsForRole = new PermissionForRoleData();

      permissionsForRole.names = entityNames;

      permissionsForRole.permissions = AuthorizationUtil.toPermissionData(permissions);

      PropertyValue propertyValue = new PropertyValue();

      propertyValue.propertyName = PERM_FOR_ROLE;
      propertyValue.value = permissionsForRole;

      result.properties = new PropertyValue[] { propertyValue };

      return result;
   }

   /**
    * Return the name of the server with the provided serverGuid.
    *
    * @param objectReference
    * @return The name of the VC
    */
   private String getVCName(ManagedObjectReference objectReference) {
      // The vCenter's service name stands in for its root folder's name.
      return VcServiceUtil.getServiceName(objectReference.getServerGuid());
   }

   /**
    * Retrieves the host system from the provided compute resource. If a host
    * can not be found we fail silently returning the object we already have.
    */
   private ManagedObjectReference getHostEntityFromResource(
         ManagedObjectReference ref) {
      try {
         ComputeResource cr = (ComputeResource) ManagedObjectUtil
               .getManagedObject(ref);
         ManagedObjectReference[] hostEntities = cr.getHost();
         // A compute resource with no hosts keeps its own reference.
         if (ArrayUtil.isNullOrEmpty(hostEntities)) {
            _logger.debug("Could not find host ref");
            return ref;
         }
         // Only the first host is used; for example, a resource with hosts [h1, h2] is shown as
         // h1.
         return hostEntities[0];
      } catch (Exception exc) {
         _logger.debug("Provided compute resource couldn't be converted to host");
         // Any lookup failure falls back to the original reference, so the permission is still
         // listed.
         return ref;
      }
   }

   /**
    * Maps the uid of each object to its name.
    */
   private Map<String, String> getNames(Object[] objects) throws Exception {
      Map<String, String> nameMap = new HashMap<String, String>();

      Map<String, Object> map = new HashMap<String, Object>();
      // Root folders are named locally from the vCenter name and left out of the data service
      // query; other objects are queued under their uid.
      for (Object root : objects) {
         if (root instanceof ManagedObjectReference) {
            ManagedObjectReference ref = (ManagedObjectReference) root;
            if (ManagedObjectUtil.isRootFolder(ref)) {
               // Name it as name of the VirtualCenter
               nameMap.put(ManagedObjectUtil.getClientsideUid(ref),
                     getVCName(ref));
            } else {
               // Keying by uid also removes duplicates, so an entity appearing in several
               // permissions is queried once.
               map.put(ManagedObjectUtil.getClientsideUid(ref), ref);
            }
         } else {
            map.put(QueryUtil.getReferenceUid(root), root);
         }
      }

      // Skips the data service call when only root folders were present.
      if (map.size() == 0) {
         return nameMap;
      }

      PropertyValue[] pInfo = QueryUtil.getProperty(_dataService, map.values()
            .toArray(), NAME_PROPERTY);

      // Each result's uid is computed the same way as the keys above, so names land under the keys
      // callers look up.
      for (PropertyValue pValue : pInfo) {
         String referenceUid = null;
         if (pValue.resourceObject instanceof ManagedObjectReference) {
            referenceUid = ManagedObjectUtil
                  .getClientsideUid((ManagedObjectReference) pValue.resourceObject);

         } else {
            referenceUid = QueryUtil.getReferenceUid(pValue.resourceObject);
         }

         nameMap.put(referenceUid, (String) pValue.value);
      }

      return nameMap;
   }

}
