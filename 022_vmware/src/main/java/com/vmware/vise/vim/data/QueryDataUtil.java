package com.vmware.vise.vim.data;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility providing specific operations with model objects.
 */
public class QueryDataUtil {
   private static final Log _logger = LogFactory.getLog(QueryDataUtil.class);

   /**
    * Returns null for a null or empty name and for a name the vmodl type map does not know. The
    * cast is unchecked, so a T that does not match the mapped class fails only where the result is
    * used.
    */
   @SuppressWarnings("unchecked")
   public static <T extends ManagedObject> Class<T> wsdlNameToJavaType(
         String wsdlTypeName) {
      if (wsdlTypeName == null || wsdlTypeName.equals("")) {
         return null;
      }
      Class<T> type = null;

      // Get class that backs up a given vmodl type.
      VmodlType vmodlType = VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(wsdlTypeName);

      if (vmodlType != null) {
         type = (Class<T>) vmodlType.getTypeClass();
      } else {
         _logger.debug(String.format("Not a valid Vmodl Type: %s",
               wsdlTypeName));
      }

      return type;
   }

   /**
    * Only the part after the last dot is looked up, so "a.b.HostSystem" is resolved as
    * "HostSystem". A null name returns null.
    */
   public static Class<?> getClassFromTypeName(String definedByType) {
      if (definedByType == null) {
         return null;
      }

      if (definedByType.contains(".")) {
         definedByType = definedByType.substring(definedByType.
               lastIndexOf(".") + 1);
      }

      return wsdlNameToJavaType(definedByType);
   }

   /**
    * Retreives all properties passed in 'properties'argument for all
    * objects passed in 'objects'argument.
    */
   public static Map<String, List<ResultItem>> getProperties(
         DataService vdmsService, Object[] objects, String[] properties)
         throws Exception {
      // Empty input is rejected before any request is sent to the data service.
      if (objects == null || objects.length == 0 ||
            properties == null || properties.length == 0) {
         throw new Exception(QueryUtil
               .getLocalizedString("error.invalidQueryInput"));
      }

      QuerySpec querySpec = QueryUtil.buildQuerySpec(objects, properties);

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { querySpec };

      Response response = new Response();
      response = vdmsService.getData(requestSpec);

      if (response.resultSet == null ||
            response.resultSet.length == 0) {
         throw new Exception(QueryUtil
               .getLocalizedString("error.emptyResult"));
      }

      // Only the first result set is read, because exactly one query spec was sent.
      ResultSet resultSet = response.resultSet[0];

      // Missing objects are reported first as ManagedObjectNotFound. When the result set carries
      // an error, that check finds nothing and the error check below decides instead.
      throwIfObjectNotFound(objects, resultSet);
      throwIfErrorAndNoResults(resultSet);
      // Items are grouped by the reference uid of their resource object and keep their response
      // order within each group.
      Map<String, List<ResultItem>> propertiesMap = new HashMap<String, List<ResultItem>>();

      for (ResultItem result : resultSet.items) {
         List<ResultItem> resultForObject = propertiesMap.get(
               QueryUtil.getReferenceUid(result.resourceObject));
         if (resultForObject == null) {
            resultForObject = new ArrayList<ResultItem>();
            propertiesMap.put(QueryUtil.getReferenceUid(result.resourceObject), resultForObject);
         }
         resultForObject.add(result);
      }

      return propertiesMap;
   }

   /**
    * Retreives all properties passed in 'properties'argument for all
    * objects passed in 'objects'argument.
    */
   public static QueryUtil.PropertyValueMap getPropertiesValue(
         DataService vdmsService, Object[] objects, String[] properties
         ) throws Exception {

      if (objects == null || objects.length == 0 ||
            properties == null || properties.length == 0) {
         throw new Exception(QueryUtil
               .getLocalizedString("error.invalidQueryInput"));
      }

      QuerySpec querySpec = QueryUtil.buildQuerySpec(objects, properties);

      RequestSpec requestSpec = new RequestSpec();
      requestSpec.querySpec = new QuerySpec[] { querySpec };

      Response response = new Response();
      response = vdmsService.getData(requestSpec);

      if (response.resultSet == null ||
            response.resultSet.length == 0) {
         throw new Exception(QueryUtil
               .getLocalizedString("error.emptyResult"));
      }

      ResultSet resultSet = response.resultSet[0];

      throwIfObjectNotFound(objects, resultSet);
      throwIfErrorAndNoResults(resultSet);
      // Properties of all objects are merged into one map. Items with null properties add nothing.
      QueryUtil.PropertyValueMap propertiesMap = new QueryUtil.PropertyValueMap();
      for (ResultItem result : resultSet.items) {
         if (result.properties != null) {
            for (PropertyValue propValue : result.properties) {
               propertiesMap.putProperty(propValue);
            }
         }
      }

      return propertiesMap;
   }

   /**
    * Checks all result sets issued by queries with specified query specs and
    * throws ManagedObjectNotFound exception for objects referenced in the
    * query specs but not referenced by any {@link ResultItem}s in any result
    * sets.
    */
   public static void throwIfObjectNotFound(QuerySpec[] querySpecs,
         ResultSet[] resultSets) throws ManagedObjectNotFound {
      // resultSets is indexed in step with querySpecs, so it must have at least as many entries.
      if (querySpecs == null || querySpecs.length == 0) {
         return;
      }

      for (int i = 0; i < querySpecs.length; i++) {
         QuerySpec querySpec = querySpecs[i];
         ResultSet resultSet = resultSets[i];
         Object[] targetObjects = extractTargetObjects(querySpec);
         throwIfObjectNotFound(targetObjects, resultSet);
      }
   }

   /**
    * Checks result set from a query with specified query spec and throws
    * ManagedObjectNotFound exception for objects referenced in the query spec
    * but not referenced by any {@link ResultItem}s in result set.
    */
   public static void throwIfObjectNotFound(QuerySpec querySpec,
         ResultSet resultSet) throws ManagedObjectNotFound {
      Object[] targetObjects = extractTargetObjects(querySpec);
      throwIfObjectNotFound(targetObjects, resultSet);
   }

   /**
    * Checks result set from a query for the objects specified by
    * targetObjects and throws ManagedObjectNotFound exception for objects not
    * referenced by any {@link ResultItem}s in result set.
    */
   public static void throwIfObjectNotFound(Object[] targetObjects,
         ResultSet resultSet) throws ManagedObjectNotFound {
      // All missing objects are reported together in one fault rather than one fault per object.
      Object[] deletedObjects = detectDeletedObjects(targetObjects, resultSet);
      if (deletedObjects.length == 0) {
         return;
      }
      throw ManagedObjectUtil
            .newObjectNotFoundFault(deletedObjects);
   }

   /**
    * Determines the objects that are no longer present.
    */
   public static Object[] detectDeletedObjects(QuerySpec[] querySpecs,
         ResultSet[] resultSets) {
      // Results are merged by reference uid, so an object missing under several specs is listed
      // once.
      if (querySpecs == null || resultSets == null) {
         return null;
      }

      Map<Object, Object> deletedObjects = new HashMap<Object, Object>();

      for (int i = 0; i < querySpecs.length; i++) {
         QuerySpec querySpec = querySpecs[i];
         ResultSet resultSet = resultSets[i];
         Object[] targetObjects = extractTargetObjects(querySpec);
         Object[] deletedObjectsSubset =
               detectDeletedObjects(targetObjects, resultSet);
         for (Object deletedObject : deletedObjectsSubset) {
            deletedObjects.put(QueryUtil.getReferenceUid(deletedObject),
                  deletedObject);
         }
      }

      return deletedObjects.values().toArray();
   }

   /**
    * Determines the objects that are no longer present.
    */
   public static Object[] detectDeletedObjects(Object[] targetObjects,
         ResultSet resultSet) {
      // Null or empty targets are returned as they were passed.
      if (targetObjects == null || targetObjects.length == 0) {
         return targetObjects;
      }

      if (resultSet == null || resultSet.error != null) {
         // A runtime fault (of type other than ManagedObjectNotFound), prevents
         // to determine what target objects may not exist
         return (Object[]) Array.newInstance(
               targetObjects[0].getClass(), 0);
      }

      // Starts from every target keyed by uid, so duplicate targets count once. Each uid seen in a
      // result item is then removed. Targets A, B and C with items for A and C leave [B].
      Map<Object, Object> deletedObjects = new HashMap<Object, Object>();

      for (Object targetObject : targetObjects) {
         deletedObjects.put(QueryUtil.getReferenceUid(targetObject),
               targetObject);
      }

      if (resultSet.items != null) {
         for (ResultItem resultItem : resultSet.items) {
            if (resultItem.resourceObject != null) {
               deletedObjects.remove(QueryUtil.getReferenceUid(
                     resultItem.resourceObject));
            }
         }
      }

      return deletedObjects.values().toArray();
   }

   /**
    * Extracts the target objects from a query spec,
    * that is object specified in object identity constraints.
    */
   public static Object[] extractTargetObjects(QuerySpec querySpec) {
      // Walks the constraint tree breadth first. An index loop is used because the list grows
      // while it is walked, and a for-each loop would throw ConcurrentModificationException.
      // Constraints of other kinds, including null, are ignored.
      if (querySpec == null || querySpec.resourceSpec == null) {
         return null;
      }
      Map<Object, Object> targetObjects = new HashMap<Object, Object>();
      List<Constraint> constraints = new ArrayList<Constraint>();
      constraints.add(querySpec.resourceSpec.constraint);

      for (int i = 0; i < constraints.size(); i++) {
         Constraint constraint = constraints.get(i);
         if (constraint instanceof ObjectIdentityConstraint) {
            Object targetObject = ((ObjectIdentityConstraint) constraint).target;
            targetObjects.put(QueryUtil.getReferenceUid(targetObject),
                  targetObject);
         } else if (constraint instanceof CompositeConstraint) {
            CompositeConstraint compositeConstraint =
                  (CompositeConstraint) constraint;
            // Only nested constraints joined with OR are followed.
            if (compositeConstraint.conjoiner.equals(Conjoiner.OR) &&
                  compositeConstraint.nestedConstraints != null) {
               for (Constraint nestedConstraint :
                     compositeConstraint.nestedConstraints) {
                  constraints.add(nestedConstraint);
               }
            }
         }
      }

      return targetObjects.values().toArray();
   }

   /**
    * The global error is rethrown only when no item carries properties. Partial results that come
    * with an error are still returned.
    */
   private static void throwIfErrorAndNoResults(ResultSet resultSet)
         throws Exception {
      if (resultSet.error == null) {
         // no global error, no need to check further
         return;
      }

      if (ArrayUtil.isNullOrEmpty(resultSet.items)) {
         // no result items, throw global error
         throw resultSet.error;
      }

      // check if there are nonempty result items
      boolean allItemsAreErrors = true;
      for (ResultItem resultItem : resultSet.items) {
         if (!ArrayUtil.isNullOrEmpty(resultItem.properties)) {
            allItemsAreErrors = false;
            break;
         }
      }

      if (allItemsAreErrors) {
         // all result items are errors, throw global error
         throw resultSet.error;
      }
   }
}
