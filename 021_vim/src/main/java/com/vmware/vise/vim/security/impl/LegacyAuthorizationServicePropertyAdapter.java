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
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.common.UnsupportedPropertyException;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyRequestSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.data.QueryDataUtil;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.util.VCAuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the grantedPrivileges property for the types in MO_TYPES. It is computed from each
 * object's effectiveRole role ids by uniting the privileges of those roles on the object's server.
 */
public class LegacyAuthorizationServicePropertyAdapter implements PropertyProviderAdapter {

   private final DataService _dataService;
   private final ObjectReferenceService _objRefService;
   private final DataServiceExtensionRegistry _extensionRegistry;

   /**
    * Property read from the data service. Its value is taken as an int[] of role ids.
    */
   private static final String EFFECTIVE_ROLE = "effectiveRole";

   /**
    * The only property this adapter provides. Any other requested name is reported as unsupported.
    */
   private static final String GRANTED_PRIVILEGES = "grantedPrivileges";

   /**
    * Same type list as DisabledOperationsManagerImpl. Entries are matched by simple class name, so
    * each must equal the data service's type string.
    */
   private static final String[] MO_TYPES = {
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
      OpaqueNetwork.class.getSimpleName()
   };

   private static final Log _logger =
      LogFactory.getLog(LegacyAuthorizationServicePropertyAdapter.class);

   /**
    * Instantiates a new authorization service property adapter.
    *
    * @param dataService the dataService that this adapter would interact with
    * @param extensionRegistry the extension registry used to register the new adapter
    * @param objectReferenceService the objectReferenceService for accessing server guid and UID
    * related information about managed objects
    */
   public LegacyAuthorizationServicePropertyAdapter(DataService dataService,
                                                    DataServiceExtensionRegistry extensionRegistry,
                                                    ObjectReferenceService objectReferenceService) {
      _dataService = dataService;
      _objRefService = objectReferenceService;
      _extensionRegistry = extensionRegistry;
   }

   /**
    * Initialize method that registers the PropertyProviderAdapter implementation.
    */
   public void initialize() {
      // Until this runs, no grantedPrivileges requests reach this adapter.
      _extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
   }

   /**
    * {@inheritDoc}
    * The method is responsible for providing the granted privileges property for managed objects.
    */
   @Override
   public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {
      // figure out which properties are being requested
      // will support only "grantedPrivileges" property
      Object[] resourceObjects = propertyRequestSpec.objects;
      // The position of each name in this list, duplicates included, is the slot index it fills in
      // every item.
      List<String> requestedProperties = extractProperties(propertyRequestSpec.properties);

      // prepare a uid -> ResultItem map with empty property slots
      Map<String, ResultItem> resultItemUidMap = createResultItemMap(resourceObjects,
                                                                     requestedProperties);
      // Items follow HashMap order and hold one entry per distinct uid.
      ResultSet result = new ResultSet();
      result.items = resultItemUidMap.values().toArray(new ResultItem[0]);
      result.totalMatchedObjectCount = result.items.length;

      List<Exception> propertyExceptions = new ArrayList<Exception>();

      // we now populate data in the set of result items, for the client extension requested
      // properties
      Map<String, PropertyValue> values = null;
      // Privileges are computed once per call and reused if the property is named twice. When the
      // computation throws, values stays null, the slots stay empty, and a repeated name tries
      // again.
      for (int i = 0; i < requestedProperties.size(); ++i) {
         String property = requestedProperties.get(i);
         if (GRANTED_PRIVILEGES.equals(property)) {
            try {
               if (values == null) { // get granted privileges on the first time round
                  values = getPrivilegesInternal(resourceObjects);
               }

               // now fill in this property's values into the result set items
               updateResultItemMapWithPropertyValue(resultItemUidMap, values, i);
            } catch (Exception e) {
               // we have encountered an exception but won't stop the computation because of
               // partial results support, we would continue our computation and hence prepare
               // a composite exception to return in the result set
               propertyExceptions.add(e);
            }
         } else {
            // the requested property is not granted privileges, so record an exception
            _logger.error("AuthorizationService called for an unsupported property - " + property);
            // record this exception

            propertyExceptions.add(
               new UnsupportedPropertyException(
                  VimServicesVsphereUtil.getLocalizedString("AuthService.unsupportedProperty")));
         }
      }

      // attach the collected exceptions to the ResultSet so that the view can show exception
      // specific messages, and drop any property slots that were left empty
      if (propertyExceptions.size() > 0) {
         // The exceptions ride in the result, so callers still get data for the properties that
         // worked.
         result.error = new CompositeException(propertyExceptions);
         // Runs only when an exception was recorded. Null slots are removed, so slot positions
         // stop matching request indexes. If the privilege fetch fails on a one-property request,
         // every item ends with no properties.
         fixResultSetIfNeeded(result);
      }

      // return the result set
      return result;
   }

   /**
    * Returns the type info that this data adapter handles and provides properties for.
    *
    * @return type information
    */
   private TypeInfo[] getProvidedTypeInfos() {
      // One TypeInfo per MO_TYPES entry, each offering only grantedPrivileges.
      List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
      for (String moType : MO_TYPES) {
         TypeInfo info = new TypeInfo();
         info.type = moType;
         info.properties = new String[] { GRANTED_PRIVILEGES };

         typeInfos.add(info);
      }
      return typeInfos.toArray(new TypeInfo[0]);
   }

   /*
    * prepares a map uid -> ResultItem, each item having one empty slot per requested property
    */
   private Map<String, ResultItem> createResultItemMap(Object[] resourceObjects,
                                                       List<String> requestedProperties) {
      // Keyed by uid, so objects sharing a uid collapse to one item and the last one wins.
      // resourceObjects must not be null.
      Map<String, ResultItem> resultItemMap = new HashMap<String, ResultItem>();
      for (Object resObj : resourceObjects) {
         // create the result item
         ResultItem resultItem = new ResultItem();
         resultItem.resourceObject = resObj;
         resultItem.properties = new PropertyValue[requestedProperties.size()];

         // a default initialization for properties is dangerous, we have to deal with partial
         // information reported!

         // now, save this item in the map
         resultItemMap.put(_objRefService.getUid(resObj), resultItem);
      }

      return resultItemMap;
   }

   // throws exception if there is a general failure in dataService, OR an exception is encountered
   // while retrieving the effective role property of an object. and hence one would not be able
   // to compute the granted privileges on such objects
   private Map<String, PropertyValue> getPrivilegesInternal(Object[] resourceObjects) throws Exception {
      // Returns one entry per distinct uid, or an empty map for a null array.
      Map<String, PropertyValue> values = new HashMap<String, PropertyValue>();
      if (resourceObjects == null) {
         return values; // a missing list is natural, but will return empty map instead of throwing
                        // error
      }

      // fire a single query for fetching roles for all the objects in the list.
      Map<String, List<ResultItem>> roleTemp = null;
      try {
         roleTemp = QueryDataUtil
               .getProperties(_dataService, resourceObjects, new String[] { EFFECTIVE_ROLE });
      } catch (ManagedObjectNotFound ure) {
         _logger
               .error(
                  String.format("Error while fetching effective role for %s : %s",
                                Arrays.toString(resourceObjects), ure.getMessage()));
         throw ure;
      } catch (Exception e) {
         // Other failures become a RuntimeFault that carries a localized message, with the
         // original exception as cause. throwRuntimeFault always throws, so the loop below sees a
         // null roleTemp only when the query itself returned null.
         _logger
               .error(
                  String.format("Error while fetching effective role for %s : %s",
                                Arrays.toString(resourceObjects), e.getMessage()));

         // prepare an exception to be returned
         throwRuntimeFault(VimServicesVsphereUtil
               .getLocalizedString("AuthService.computePermissionFailure"), e);
      }

      // now preparing the permissions list by checking what roles we got for each ManagedObjectReferences
      for (Object resourceObject : resourceObjects) {
         String uid = _objRefService.getUid(resourceObject);
         if (roleTemp == null || roleTemp.get(uid) == null) {
            // Missing role data yields an empty privilege list, so the object counts as granting
            // nothing rather than everything.
            _logger.info("Effective role missing for: " + uid);
            // default value of an empty array denoting no permissions
            // since one will not be sure of what permissions are assigned to that object
            values.put(
               uid, newPropertyValue(resourceObject, GRANTED_PRIVILEGES,
                                     new String[0]));
         } else {
            // Only the first result item for a uid is read, and its first property is taken as the
            // role ids.
            ResultItem result = roleTemp.get(uid).get(0);

            if (result.properties.length == 0) {
               _logger.warn("Effective role value missing for: " + uid);
               // default value of an empty array denoting no permissions
               // since one will not be sure of what permissions are assigned to that object
               values.put(
                  uid, newPropertyValue(resourceObject, GRANTED_PRIVILEGES,
                                        new String[0]));
            } else {
               // compute the permissions based on role information
               // an exception while determining privileges on this resourceObject will
               // throw an exception
               values.put(uid, newPropertyValue(
                  resourceObject,
                  GRANTED_PRIVILEGES,
                  getGrantedPrivileges((int[]) result.properties[0].value, resourceObject)));
            }
         }
      }
      return values;
   }

   private List<String> extractProperties(final PropertySpec[] propertySpecs) {
      List<String> requestedProperties = new ArrayList<String>();
      for (PropertySpec pspec : propertySpecs) {
         requestedProperties.addAll(Arrays.asList(pspec.propertyNames));
      }
      return requestedProperties;
   }

   private void updateResultItemMapWithPropertyValue(
                                                     Map<String, ResultItem> resultSetItemMap,
                                                     Map<String, PropertyValue> values,
                                                     int propertyIndex) {
      // note that one has to ensure that the resultSetItemMap passed in is the same as the one on
      // which getProperties() works
      for (String uid : resultSetItemMap.keySet()) {
         // Both maps are keyed by the same uid from _objRefService, which pairs each value with
         // its item.
         ResultItem item = resultSetItemMap.get(uid);
         PropertyValue value = values.get(uid);
         item.properties[propertyIndex] = value;
      }
   }

   // removes null slots from the properties of any result item that contains them
   // null slots usually indicate that an exception was encountered while setting the
   // result items based on the response from data query
   private void fixResultSetIfNeeded(final ResultSet finalResultSet) {
      if (ArrayUtil.isNullOrEmpty(finalResultSet.items)) {
         // no result set items, nothing to worry about
         return;
      }

      for (ResultItem resultSetItem : finalResultSet.items) {
         if (ArrayUtil.isNullOrEmpty(resultSetItem.properties)
             || !isFixNeeded(resultSetItem.properties)) {
            // there are no PropertyValue objects, or there are no null values in the
            // properties in the result item - neither case needs fixing
            // so, we can continue to process the next item
            continue;
         }

         // Non-null values keep their relative order.
         List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
         for (PropertyValue p : resultSetItem.properties) {
            if (p != null) {
               // keep only the properties that have been set
               propertyValues.add(p);
            }
         }

         // set the new properties values without the null slots
         resultSetItem.properties = ArrayUtil.toArray(propertyValues, PropertyValue.class);
      }
   }

   // return true if there is even one null slot in the array of propertyValues
   private boolean isFixNeeded(PropertyValue[] propertyValues) {
      for (PropertyValue pvalue : propertyValues) {
         if (pvalue == null) {
            return true;
         }
      }
      return false;
   }

   private PropertyValue newPropertyValue(
                                          Object resourceObject, String propertyName, Object value) {
      PropertyValue pvalue = new PropertyValue();
      pvalue.resourceObject = resourceObject;
      pvalue.propertyName = propertyName;
      pvalue.value = value;

      return pvalue;
   }

   /**
    * Privileges are the union over all role ids, each looked up with the object's own server guid.
    * For roles 1 = [A, B] and 2 = [B, C], the result holds A, B and C once each, in no fixed
    * order.
    */
   private String[] getGrantedPrivileges(int[] roleIds, Object resourceObject) throws Exception {
      // get the server guid for resourceObject
      String serverGuid = _objRefService.getServerGuid(resourceObject);

      // use set to avoid duplicates in privileges
      Set<String> uniqueGrantedPrivileges = new HashSet<String>();
      for (int roleId : roleIds) {
         // A role that cannot be resolved, or that has no privilege list, adds nothing.
         AuthorizationManager.Role role = VCAuthorizationUtil.getRole(roleId, serverGuid);

         // if for some role id, we don't get role information, we ignore it
         if (role != null && role.privilege != null) {
            // getting privileges from Role object
            for (String s : role.privilege) {
               uniqueGrantedPrivileges.add(s);
            }
         }
      }

      // return set as an array
      return uniqueGrantedPrivileges.toArray(new String[0]);
   }

   // a helper that prepares a generic runtime exception which has the cause set and which returns
   // the error message to be displayed to end user
   private void throwRuntimeFault(String errorMessage, final Exception causeException)
         throws RuntimeFault {

      // Declared void, but it never returns normally. The fault keeps the original exception as
      // its cause.
      RuntimeFault runtimeFault = new RuntimeFault(errorMessage);
      runtimeFault.initCause(causeException);

      throw runtimeFault;
   }
}
