package com.vmware.vise.data.query.util.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.PropertyChangeInfo;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.data.query.util.ResultAnalyzer;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that hides the details of the data service query functionality.
 * The clients of the a given service instance can see this class as the gateway for 
 * getting the data the service needs.
 */
public final class QueryExecutorImpl implements QueryExecutor{

   private static final Logger _logger =
   LoggerFactory.getLogger(QueryExecutorImpl.class);

   public static final Constraint[] EMPTY_CONSTRAINTS = new Constraint[0];
   public static final ResultSet[] EMPTYSET = new ResultSet[0];
   private final DataService _dataService;
   private final ObjectReferenceService _objectReferenceService;
   private final QuerySpecBuilder _querySpecBuilder;
   private final ResultAnalyzer _resultAnalyzer;

   public QueryExecutorImpl(DataService dataService,
                        ObjectReferenceService objectReferenceService,
                        QuerySpecBuilder querySpecBuilder,
                        ResultAnalyzer resultAnalyzer) {
      // All four collaborators are required. Every query path dereferences them without further
      // checks.
      ValidationUtil.paramsNotNull(dataService,
                                   objectReferenceService,
                                   querySpecBuilder,
                                   resultAnalyzer);

      this._dataService = dataService;
      this._objectReferenceService = objectReferenceService;
      this._querySpecBuilder = querySpecBuilder;
      this._resultAnalyzer = resultAnalyzer;
   }

   /**
    * Get a single property from a resource object. It returns a single object if there is only
    * one property with a the specified name in the resource object properties. 
    * The types of objects are defined by the type definitions of the properties. 
    * 
    * Example:
    * VM vm = ...;
    * String guestOSFullName = getProperty (vm, 
    *                 "runtime.runtimeguestOSFullName");
    *
    * @param resourceObject
    * @param name
    * @return
    * @throws Exception: if an error occurs while creating the query spec 
    *         when making the data call 
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T> T getProperty(Object resourceObject, String name) throws Exception {

      // Rejected before any query is built, so a null object or empty name never reaches the data
      // service.
      if(resourceObject == null || StringUtil.isNullOrEmpty(name)){
         throw new Exception(Utils.getLocalizedString("error.invalidQueryInput"));
      }

      PropertyValue[] ps = getProperties(resourceObject, new String[]{name});
      for (PropertyValue p : ps) {
         // The first property whose name equals the requested one wins. If none matches, null is
         // returned.
         if (p != null && p.propertyName != null && p.propertyName.equals(name)) {
            // The cast is unchecked. A type mismatch shows up as a ClassCastException where the
            // caller assigns the result.
            return (T) p.value;
         }
      }

      return null;
   }

   /**
    * Get a property from a set of resource objects. Each of the properties in the
    * returned results is associated with the corresponding object from the array 
    * of resource objects. However this implementation makes one call to the data retrieval
    * mechanism to retrieve the property for all the requested resource objects.
    * 
    * Example:
    * VM[] vms = ...;
    * for (PropertyValue pv : getProperty(vms, "name")) {
    *   String vmName = (String)pv.value;
    *   Object owner = pv.resourceObject;
    * }
    *
    * @param resourceObjects
    * @param name
    * @return
    * @throws Exception: if an error occurs while creating the query spec 
    *         when making the data call 
    */
   @Override
   public PropertyValue[] getProperty(Object[] resourceObjects, String name) throws Exception {
      return getProperties(resourceObjects, new String[]{name});
   }

   /**
    * Get multiple properties for a resource object. The properties are specified by
    * passing an array of property names. 
    * 
    * Example:
    * VM vm = ...;
    * for (PropertyValue pv : getProperties(vm, new String[] {
    *            "config.name", 
    *            "runtime.powerState", 
    *            "guest.ipAddress"})) {
    *   String propName = pv.propertyName;
    *   Object val = pv.value;
    * }
    *
    * @param resourceObject
    * @param names
    * @return
    * @throws Exception: if an error occurs while creating the query spec 
    *         when making the data call 
    */
   @Override
   public PropertyValue[] getProperties(Object resourceObject,
                                        String[] names) throws Exception {
      return getProperties(new Object[]{resourceObject}, names);
   }

   /**
    * Retrieve needed properties for a given set of resource objects in a single service call.
    *
    * @param resourceObjects the given set of resource objects whose properties we're retrieving
    * @param names the needed properties
    * @return an array of {@link PropertyValue} holding the serialized response of the service
    * @throws Exception on invalid input, a service error that prevented us from obtaining
    * the required information or an internal error
    */
   @Override
   public PropertyValue[] getProperties(Object[] resourceObjects,
                                        String[] names) throws Exception {

      // A null or empty array of objects or names is rejected before the spec is built. Otherwise
      // resourceObjects[0] below could not be read.
      if (ArrayUtil.isNullOrEmpty(resourceObjects) ||
          ArrayUtil.isNullOrEmpty(names)) {
         throw new Exception(Utils.getLocalizedString("error.invalidQueryInput"));
      }

      Object obj = resourceObjects[0];

      QuerySpec qs = _querySpecBuilder.buildQuerySpec(resourceObjects, names);
      // The query is named after the first object only, e.g. "<uid of first>.properties", even
      // when several objects are queried.
      qs.name = _objectReferenceService.getUid(obj) + ".properties";
      ResultSet rs = null;

      // Call data service
      rs = getData(qs);

      ArrayList<PropertyValue> returnProps = new ArrayList<>();
      ResultItem[] resultItems = null;
      if (rs != null) {
         resultItems = rs.items;
         // Items are collected only when the first entry is non-null. Otherwise the result is
         // empty, and the result-set error, if any, is thrown below.
         if (resultItems != null &&
             resultItems.length > 0 &&
             resultItems[0] != null) {
            for (ResultItem resultItem : resultItems) {
               if (resultItem == null || resultItem.properties == null) {
                  continue;
               }
               for (PropertyValue pv : resultItem.properties) {
                  // Each property is stamped with the object it came from, so callers of a
                  // multi-object query can match values to objects.
                  pv.resourceObject = resultItem.resourceObject;
                  returnProps.add(pv);
               }
            }
         }
      }

      // rs cannot be null here, because getData throws rather than return a null result set. The
      // error is raised only when no property came back, so a partial result is returned and its
      // error is dropped.
      if (returnProps.isEmpty() && rs.error != null) {
         throw rs.error;
      }
      return ArrayUtil.toArray(returnProps, PropertyValue.class);
   }

   /**
    *
    * A method for getting a property of a single resource object's related objects. 
    * The related objects can be specified by their type, as well as the relation 
    * to the retrieved resource objects. The scenarios in which this method can be useful 
    * are related objects relative to inventory roots, datacenters or folders within a 
    * datacenter (VMs contained by that datacenter or host systems attached to it).
    *   Example:
    *   Datacenter dc = ...;
    *   for (PropertyValue pv: getPropertyForRelatedObjects (dc, "vmFolder", "Folder", "name")) {
    *      String propName = pv.propertyName;
    *      Object val = pv.value;
    *   }
    *            
    * @param resourceObject
    * @param relation
    * @param relatedObjectType
    * @param name
    * @return
    * @throws Exception: if an error occurs while creating the query spec 
    *         when making the data call 
    */
   @Override
   public PropertyValue[] getPropertyForRelatedObjects(Object resourceObject,
                                                       String relation,
                                                       String relatedObjectType,
                                                       String name) throws Exception {

      return getPropertiesForRelatedObjects(resourceObject,
                                            relation,
                                            relatedObjectType,
                                            new String[]{name});
   }

   /**
    * A method for getting multiple properties of a single resource object's related objects. 
    * The related objects can be specified by their type, as well as the relation 
    * to the retrieved resource objects. The scenarios in which this method can be useful 
    * are related objects relative to inventory roots, datacenters or folders within a 
    * datacenter (VMs contained by that datacenter or host systems attached to it).
    *   Example:
    *   Datacenter dc = ...;
    *   for (PropertyValue pv : getPropertiesForRelatedObjects (dc, "vmFolder", "Folder", 
    *          new String[] {"name", "summary.status" })) {
    *        String propName = pv.propertyName;
    *        Object val = pv.value;
    *    }
     *
     * @param resourceObject
     * @param relation
     * @param relatedObjectType
     * @param names
     * @return
     * @throws Exception: if an error occurs while creating the query spec 
     *         when making the data call 
     */
   @Override
   public PropertyValue[] getPropertiesForRelatedObjects(Object resourceObject,
                                                      String relation,
                                                      String relatedObjectType,
                                                      String[] names) throws Exception {
      // Null object or empty names falls through to the invalid-input error in the else branch.
      if (resourceObject != null && !ArrayUtil.isNullOrEmpty(names)) {

         String resUid = null;
         // An empty relation means the object's own properties, with no related-object lookup.
         if (StringUtil.isNullOrEmpty(relation)) {
            return getProperties(resourceObject, names);
         }

         ObjectIdentityConstraint constraint =
            _querySpecBuilder.createObjectIdentityConstraint(resourceObject);

         RelationalConstraint relationConstraint =
         _querySpecBuilder.createRelationalConstraint(relation,
                                                       constraint,
                                                       true,
                                                       relatedObjectType);

         QuerySpec qs =
            _querySpecBuilder.buildQuerySpec(relationConstraint, names);

         resUid = _objectReferenceService.getUid(resourceObject);

         // For example, relation "vmFolder" gives "<uid>.vmFolder.properties".
         qs.name = resUid + "." + relation + ".properties";

         
         ResultSet rs = getData(qs);

         ArrayList<PropertyValue> returnProps = new ArrayList<PropertyValue>();
         if (rs != null && rs.items != null) {

            for (ResultItem resultItem : rs.items) {
               if (resultItem != null && resultItem.properties != null) {
                  for (PropertyValue pv : resultItem.properties) {
                     // Unlike getProperties, null entries are skipped here, and values are not
                     // stamped with a resource object.
                     if (pv != null) {
                        returnProps.add(pv);
                     }
                  }
               }
            }
         }

         // As in getProperties, rs is never null at this point. The result-set error surfaces only
         // when every item yielded no property.
         if (returnProps.isEmpty() && rs.error != null) {
            throw rs.error;
         }

         return ArrayUtil.toArray(returnProps, PropertyValue.class);
      } else {
         throw new Exception(Utils.getLocalizedString("error.invalidQueryInput"));
      }
   }

   /**
    * Post a data request with the already built query spec. The method retrieves the
    * first result set. If there is a need for more data retrieval, the query specs can
    * include multiple queries.
    *  
    * @return
    * @throws Exception: on error 
    */
   @Override
    public ResultSet getData(QuerySpec qs) throws Exception {
        RequestSpec reqSpec = new RequestSpec();
        reqSpec.querySpec = new QuerySpec[] {qs};

        // Exactly one query is sent, and only the first result set is used. Any further sets are
        // ignored.
        ResultSet[] results = _dataService.getData(reqSpec).resultSet;

        // Null, empty, or a null first set is turned into an error, so callers never receive a
        // null ResultSet.
        if (ArrayUtil.isNullOrEmpty(results) || results[0] == null) {
            throw new Exception(Utils.getLocalizedString("error.emptyResult"));
        }

        return results[0];
    }
   
   /** {@inheritDoc} */
   @Override
   public Boolean waitUntilSearchable(Object resource, String[] propToCheck) {
      return waitUntilStatusChange(resource, propToCheck, true);
   }

   /** {@inheritDoc} */
   @Override
   public Boolean waitUntilSearchable(Object resource) {
      // Uses "name" as the default property to probe.
      return waitUntilSearchable(resource, new String[]{"name"});
   }

   /** {@inheritDoc} */
   @Override
   public Boolean waitUntilNotSearchable(Object resource,
                                         String[] propToCheck) {
      return waitUntilStatusChange(resource, propToCheck, false);
   }

   /** {@inheritDoc} */
   @Override
   public Boolean waitUntilNotSearchable(Object resource) {
      // Uses "name" as the default property to probe.
      return waitUntilNotSearchable(resource, new String[]{"name"});
   }

   /** {@inheritDoc} */
   @Override
   public Boolean waitUntilStatusChange(Object resource,
                                        String[] propToCheck,
                                        boolean changeTo) {
      boolean status = false;
      boolean isEnabled = false;
      // Polls at most 30 times. A check that succeeds breaks out before sleeping. A check that
      // throws is logged and retried after the same sleep. An interrupt ends the polling. The total
      // wait is therefore about 30 seconds at most.
      for (int i = 0; i < 30; i++) {
         try {
            PropertyValue[] retrievedProps = getProperties(resource, propToCheck);
            boolean raProperties = _resultAnalyzer.checkProperties(retrievedProps, propToCheck);

            // changeTo true waits until the analyzer accepts the properties, and false waits until
            // it rejects them. Exceptions never escape, so the result is false whenever the wanted
            // state is not reached.
            if (changeTo) {
               if (raProperties) {
                  isEnabled = true;
                  break;
               }
            } else {
               if (!raProperties) {
                  status = true;
                  break;
               }
            }
         } catch (Exception e) {
            _logger.error(e.getLocalizedMessage());
         }
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
         }
      }

      // Only the flag matching the requested direction is returned. The other one stays false.
      return changeTo ? isEnabled : status;
   }

   /**
    * Polls the property up to 30 times, one second apart. Returns true if the
    * property change is identified within those attempts, otherwise false, since
    * the property is then assumed not to change.
    * */
   @Override
   public Boolean waitUntilPropertyChanged(Object targetMo, PropertyChangeInfo info) throws Exception {

      String propName = info.getPropertyName();
      boolean isChanged = false;

      _logger.debug("Start waiting for change in property '" + propName +
                    "' on object " + _objectReferenceService.getUid(targetMo));

      // Unlike waitUntilStatusChange, a failing getProperty is not caught here, so a query error
      // ends the wait by propagating.
      for (int i = 0; i < 30; i++) {
         // A missing property reaches info.isChanged as null, because getProperty returns null
         // when no name matches.
         isChanged = info.isChanged(getProperty(targetMo, propName));
         if (isChanged) {
            _logger.debug("Property '" + propName + "' on object " + _objectReferenceService.getUid(targetMo) + " has changed!");
            break;
         } else {
            _logger.debug("No change detected for property '" + propName + "' on object " + _objectReferenceService.getUid(targetMo));
         }

         // The sleep also runs after the last unchanged attempt, so a full miss takes about 30
         // seconds. An interrupt ends the wait.
         try {
            Thread.sleep(1000);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            break;
         }
      }

      return isChanged;
   }
}
