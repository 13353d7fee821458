package com.vmware.vise.vim.security.impl;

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
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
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
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.DisabledOperationsManager;
import com.vmware.vise.vim.security.accesscontrol.impl.AuthorizationServicePropertyAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of DisabledOperationsManager to provide disabled operations information to Client Extensions.
 */
public class DisabledOperationsManagerImpl implements DisabledOperationsManager,
                                                      PropertyProviderAdapter {

    /**
     * All three collaborators are set once in the constructor. initialize() must run after
     * construction before the data service routes any request here.
     */
    private final DataService _dataService;
    private final ObjectReferenceService _objRefService;
    private final DataServiceExtensionRegistry _extensionRegistry;

    /**
     * Property read from the data service for each object. Its value is passed through unchanged
     * as the object's disabled operations.
     */
    private static final String DISABLED_METHODS = "disabledMethod";

    /**
     * The only property this adapter provides. Any other requested name is reported as
     * unsupported.
     */
    private static final String DISABLED_OPERATIONS = "disabledOperations";

    /**
     * Type names are the binding classes' simple names, so each one must match the type string the
     * data service uses. Adding an entry here is enough for disabledOperations to be served for
     * that type.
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

    /**
     * _logger used for this class.
     */
    private static final Log _logger =
        LogFactory.getLog(DisabledOperationsManagerImpl.class);

    /**
     * Instantiates a new disabled operations manager.
     *
     * @param dataService the dataService that this DisabledOperationsManager would interact with
     * @param extensionRegistry the extension registry used to register the new adapter
     * @param objectReferenceService the objectReferenceService for accessing server guid and UID
     * related information about managed objects
     */
    public DisabledOperationsManagerImpl(DataService dataService,
                                DataServiceExtensionRegistry extensionRegistry,
                                ObjectReferenceService objectReferenceService,
                                AuthorizationServicePropertyAdapter effectiveRolePropertyProvider) {
        _dataService = dataService;
        _objRefService = objectReferenceService;
        _extensionRegistry = extensionRegistry;
    }

    /**
     * Initialize method that registers the PropertyProviderAdapter implementation.
     */
    public void initialize() {
        // Until this runs, the data service sends no disabledOperations requests here. One
        // TypeInfo is registered per MO_TYPES entry.
        _extensionRegistry.registerDataAdapter(this, getProvidedTypeInfos());
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.vmware.vise.data.query.PropertyProviderAdapter#getProperties
     * (com.vmware.vise.data.query.PropertyRequestSpec)
     *
     * The method is responsible for providing the disabled operations property for managed objects.
     */
    @Override
    public ResultSet getProperties(PropertyRequestSpec propertyRequestSpec) {
        // figure out which properties are being requested
        // will support only "disabledOperations" property
        Object[] resourceObjects = propertyRequestSpec.objects;
        // Duplicates and order are kept. The position of a name in this list is the slot index it
        // fills in every result item. For example, requesting [disabledOperations, foo] gives each
        // item two slots, at index 0 and index 1.
        List<String> properties = extractProperties(propertyRequestSpec.properties);

        // prepare a uid -> ResultItem map with empty property slots
        Map<String, ResultItem> resultItemUidMap = createResultItemMap(resourceObjects, properties);

        // Items come out in HashMap order, not request order. Objects that share a uid appear only
        // once, so the count is of distinct uids.
        ResultSet result = new ResultSet();
        result.items = resultItemUidMap.values().toArray(new ResultItem[0]);
        result.totalMatchedObjectCount = result.items.length;

        List<Exception> propertyExceptions = new ArrayList<Exception>();
        // we now populate data in the set of result items, for the client extension requested
        // properties
        Map<String, PropertyValue> values = null;
        // The fetch happens at most once per call, even if the property is named twice. If it
        // throws, values stays null and a later repeat of the name tries again.
        for (int i = 0; i < properties.size(); ++i) {
            String property = properties.get(i);
            if (DISABLED_OPERATIONS.equals(property)) {
                try {
                    if (values == null) { // get Disabled Operations on the first time round
                        values = getDisabledOperationsInternal(resourceObjects);
                    }
                    // now fill in this property's values into the result set items
                    updateResultItemMapWithPropertyValue(resultItemUidMap, values, i);
                } catch (Exception e) {
                    // we have encountered an exception but won't stop the computation because of
                    // partial results support, we would continue our computation and hence prepare
                    // a composite exception to return in the result set
                    propertyExceptions.add(e);
                }
            } else { // the requested property is not disabled operations, so record an exception
                // The loop keeps going, so supported properties in the same request still get
                // filled.
                _logger.error("AuthorizationService called for an unsupported property - "
                    + property);
                // record this exception
                propertyExceptions.add(new UnsupportedPropertyException(
                    VimServicesVsphereUtil
                        .getLocalizedString("AuthService.unsupportedProperty")));
            }
        }

        // attach the collected exceptions to the ResultSet so that the view can show exception
        // specific messages, and drop any property slots that were left empty
        if (propertyExceptions.size() > 0) {
            // Exceptions travel inside the result instead of being thrown, so callers receive
            // partial data alongside the error.
            result.error = new CompositeException(propertyExceptions);
            // This runs only when an exception was recorded. After compaction, slot positions no
            // longer match request indexes. In the [disabledOperations, foo] example, each item
            // ends with a single property.
            fixResultSetIfNeeded(result);
        }

        // return the result set
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public boolean checkDisabledOperations(ManagedObjectReference[] resourceObjects,
                                           String[] operationId) throws Exception
    {
        // Null objects or null operation ids mean there is nothing to check, and the answer is
        // true. An empty objects array also gives true.
        if (resourceObjects != null && operationId != null) {
            PropertyValue[] disabledOperations = getDisabledOperations(resourceObjects);

            // Check if any of the operation is disabled.
            for (PropertyValue disabledOperationsValues : disabledOperations) {
                // The first entity whose disabled list rejects the operations ends the check with
                // false. The cast holds because every stored value was already cast to String[]
                // when it was built.
                if (!AuthorizationUtil.isOperationAllowed(operationId,
                    (String[]) disabledOperationsValues.value)) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /*
     * {@inheritDoc}
     */
    public PropertyValue[] getDisabledOperations(ManagedObjectReference[] entities) throws Exception {
        // fetch the disabled operations for all the entities
        Map<String, PropertyValue> values = getDisabledOperationsInternal(entities);

        // return the values
        return values.values().toArray(new PropertyValue[0]);
    }

    /**
     * Returns one entry per distinct uid of resourceObjects and never returns null. Each value is
     * a String[], which is empty when nothing is known for the object.
     */
    public Map<String, PropertyValue> getDisabledOperationsInternal(Object[] resourceObjects)
            throws Exception
    {
        Map<String, PropertyValue> values = new HashMap<String, PropertyValue>();
        if (resourceObjects == null) {
            return values; // a missing list is weird, but will return empty map instead of throwing
                           // error
        }

        // fire the query to fetch the disabled methods
        // we don't expect this call to fail, but just in case we make sure to catch all exceptions
        Map<String, List<ResultItem>> methodsTemp = null;
        // Any query failure is logged and swallowed. Every object then falls back to an empty
        // array, so a failed lookup reports no disabled operations instead of raising an error.
        try {
            methodsTemp =
                QueryDataUtil.getProperties(_dataService, resourceObjects,
                                            new String[] { DISABLED_METHODS });
        } catch (Exception e) {
            _logger.error("Error fetching disabled methods.", e);
        }

        // now preparing the disabled operations results by checking what disabled methods we got
        // for each ManagedObjectReferences
        for (Object resourceObject : resourceObjects) {
            // Keys use the same uid as the result item map, which lets getProperties match each
            // value to its item.
            String uid = _objRefService.getUid(resourceObject);
            if (methodsTemp == null || methodsTemp.get(uid) == null) {
                _logger.info("Effective role was not fetched correctly for object - " + uid);
                // default value of an empty array denoting no disabled operations since by default,
                // all operations are enabled
                values.put(uid,
                           newPropertyValue(resourceObject, DISABLED_OPERATIONS, new String[0]));
            } else {
                // Only the first result item for a uid is read; any further items are ignored.
                ResultItem result = methodsTemp.get(uid).get(0);

                if (result.properties.length == 0) {
                    _logger.info("Disabled operations not fetched correctly for object - " + uid);
                    // default value of an empty array denoting no disabled operations since by
                    // default, all operations are enabled
                    values.put(uid, newPropertyValue(resourceObject, DISABLED_OPERATIONS,
                                                     new String[0]));
                } else {
                    // use the second returned property if present, otherwise the first one
                    values.put(uid, newPropertyValue(
                                            resourceObject,
                                            DISABLED_OPERATIONS,
                                            result.properties.length > 1 ?
                                            (String[]) result.properties[1].value :
                                            (String[]) result.properties[0].value));
                }
            }
        }

        return values;
    }

    /**
     * Every registered type offers only disabledOperations, and the array keeps the order of
     * MO_TYPES.
     */
    private TypeInfo[] getProvidedTypeInfos() {
        List<TypeInfo> typeInfos = new ArrayList<TypeInfo>();
        for (String moType : MO_TYPES) {
            TypeInfo info = new TypeInfo();
            info.type = moType;
            info.properties = new String[] {
                DISABLED_OPERATIONS
            };
            typeInfos.add(info);
        }
        return typeInfos.toArray(new TypeInfo[0]);
    }

    /**
     * propertySpecs must not be null. Names from all specs are flattened into one list, with
     * duplicates kept.
     */
    private List<String> extractProperties(final PropertySpec[] propertySpecs) {
        List<String> requestedProperties = new ArrayList<String>();
        for (PropertySpec pspec : propertySpecs) {
            requestedProperties.addAll(Arrays.asList(pspec.propertyNames));
        }
        return requestedProperties;
    }

    /*
     * prepares a map uid -> ResultItem, each item having one empty slot per requested property
     */
    private Map<String, ResultItem> createResultItemMap(Object[] resourceObjects,
                                                        List<String> requestedProperties) {
        // Keyed by uid, so a later object with the same uid replaces the earlier item.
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

    private void updateResultItemMapWithPropertyValue(
                                                                Map<String, ResultItem> resultSetItemMap,
                                                                Map<String, PropertyValue> values,
                                                                int propertyIndex) {
        // values covers every uid built from the same objects array, so each slot at propertyIndex
        // gets filled. A uid absent from values would leave the slot null, which
        // fixResultSetIfNeeded later drops.
        for (String uid : resultSetItemMap.keySet()) {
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

            // The remaining values keep their relative order.
            List<PropertyValue> propertyValues = new ArrayList<PropertyValue>();
            for (PropertyValue p : resultSetItem.properties) {
                if (p != null) {
                    // keep only the properties that have been set
                    propertyValues.add(p);
                }
            }

            // set the new properties values without the null slots
            resultSetItem.properties =
                ArrayUtil.toArray(propertyValues, PropertyValue.class);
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
}
