/*
 * Turns the result sets answering a RequestProcessor's queries into data model instances. The
 * constructor does all the work. It matches the main and relationships result sets to the specs at
 * indices 0 and 1 by query name and records the first error. It then indexes the relationship
 * items by reference uid in a ResultContainer. For each main item, it adds the item, builds an
 * instance reflectively from field metadata, and removes the item again. Fields with relationships
 * are filled by following relation names through the container; other fields read converted
 * property values. Outputs live in a Response and are read through the getters.
 */
package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.commands.DataModel;
import com.vmware.vise.util.StringUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResponseProcessor<T extends DataModel> {

   /**
    * Holds the outputs; if no main items arrive, they stay at an empty list, an empty facet list
    * and a count of 0, with the error still recorded.
    */
   final class Response {
      private final List<T> _dataModels = new ArrayList<T>();
      private Exception _error = null;
      private final List<FacetInfo> _facetInfo = new ArrayList<FacetInfo>();
      private int _totalResultCount = 0;
   }

   /**
    * Maps each object's reference uid to its property-name-to-value map, shared by every lookup
    * made while one main item is built.
    */
   final class ResultContainer {
      private final Map<String, Map<String, Object>> _propertiesByObject = 
         new HashMap<String, Map<String, Object>>();

      private ResultContainer() {}

      private void addResultItem(ResultItem item) {          
         // The key is null when the object has no reference uid; HashMap accepts a null key, so
         // all such items share one entry.
         String key = getRefUid(item.resourceObject);

         // Items for the same object merge into one map, and a later value replaces an earlier one
         // with the same property name.
         if (_propertiesByObject.get(key) == null) {
            _propertiesByObject.put(key, new HashMap<String, Object>());
         }
         Map<String, Object> objectProperties = _propertiesByObject.get(key);

         for (final PropertyValue property : item.properties) {
            objectProperties.put(property.propertyName,
                  property.value);
         }
      }

      private void addResultSet(ResultSet resultSet) {
         ResultItem[] items = resultSet.items;
         if (items == null) {
            return;
         }

         for (ResultItem item : items) {
            addResultItem(item);
         }
      }

      /**
       * True only when an entry exists for the object's uid, even if that entry holds no
       * properties.
       */
      private boolean containsObject(Object resourceObject) {
         String key = getRefUid(resourceObject);
         return (_propertiesByObject.get(key) != null);
      }

      /**
       * Fetches the raw value stored under relation for the object and converts it through the
       * shared helper to instanceType. When following relationships, the callers pass null as
       * instanceType. An object with no entry is logged as an error and yields null.
       */
      private Object getPropertyValue(Object resourceObject, String relation,
                                      Class<?> instanceType) {
         String referencedUid = getRefUid(resourceObject);
         Map<String, Object> nestedProperties = _propertiesByObject.get(referencedUid);
         if (nestedProperties == null) {
            _logger.error("Server object properties not returned by Data Service for " + 
                  referencedUid);
            return null;
         }

         Object value = nestedProperties.get(relation);

         return _valueHelper.getPropertyValue(relation, value, instanceType);
      }

      /**
       * Drops the whole uid entry, including any properties merged in from the relationships
       * result set for the same object.
       */
      private void removeResultItem(ResultItem item) {
         String key = getRefUid(item.resourceObject);
         _propertiesByObject.remove(key);
      }
   }

   /**
    * The logger is registered under the DataFetchCommandFactory category, not this class.
    */
   private static Log _logger = LogFactory.getLog(DataFetchCommandFactory.class);

   private static final PropertyValueHelper _valueHelper = new PropertyValueHelper(true, true);
   private final RequestProcessor<T> _requestProcessor;

   private final ResponseProcessor<T>.Response _response = new Response();

   /**
    * Processing happens here, so the getters only return results that are already built; the lists
    * they return are the Response's own lists.
    */
   public ResponseProcessor(RequestProcessor<T> requestProcessor, ResultSet[] resultSets) {
      _requestProcessor = requestProcessor;
      processResultSets(resultSets);
   }

   public List<T> getDataModelInstances() {
      return _response._dataModels;
   }
   
   public Exception getError() {
      return _response._error;
   }

   public List<FacetInfo> getFacetInfo() {
      return _response._facetInfo;
   }

   public int getTotalResultCount() {
      return _response._totalResultCount;
   }

   /**
    * Scans every result set in array order, not only the two matched ones, and logs and returns
    * the first non-null error. It returns null when none has an error.
    */
   protected static Exception extractFirstError(ResultSet[] resultSets) {
      for (ResultSet resultSet : resultSets) {
         if (resultSet.error != null) {
            StringBuffer errBuf = new StringBuffer();
            errBuf.append("Error in result set for ");
            errBuf.append(resultSet.queryName);
            errBuf.append(" returned by DataService: ");
            errBuf.append(resultSet.error);
            _logger.warn(errBuf.toString());
            return resultSet.error;
         }
      }
      return null;
   }

   /**
    * A null result, produced when QueryUtil throws IllegalArgumentException, is how the rest of
    * this class decides that a value is not an object reference.
    */
   private static String getRefUid(Object resourceObject) {
      String refUid = null;
      try {
         refUid = QueryUtil.getReferenceUid(resourceObject);
      } catch (IllegalArgumentException e) {
         // swallow
      }
      
      return refUid;
   }

   /**
    * Creates an instance of the model class, sets provider to the resource object, then fills each
    * field from its metadata. It is called recursively for nested models with the same resource
    * object.
    */
   private T createItem(DataModelMetadata<T> dmm, 
                        Object resourceObject, 
                        ResultContainer resultContainer) {
      T item = ReflectionUtil.instantiateDataObject(dmm.getDataModelClass());
      item.provider = resourceObject;
      Collection<FieldMetadata> fmds = dmm.getFieldMatadata();

      Object value;
      FieldMetadata fmd;
      for (Iterator<FieldMetadata> it = fmds.iterator(); it.hasNext();) {
         fmd = it.next();
         // A field with relationships is filled from the object reached by following them. That
         // object can be a single reference or an array; any other non-null value leaves the
         // field unset.
         if (fmd.getRelationships() != null) {            
            // find the related object
            Object relatedObject = getRelatedObject(resourceObject, fmd, resultContainer);
            // The field keeps its default value.
            if (relatedObject == null) {
               String fn = fmd.getField().getName();
               _logger.warn("The related object of field: " + fn + " is null.");
            } else {
               // A referenced object is handled as a single value; an array is handled as many
               // values. Any other non-null value leaves the field unset.
               boolean isReferenced = getRefUid(relatedObject) != null;
               if (isReferenced) {                
                  handleSingleCardinalityRelationship(item, fmd, resultContainer, relatedObject);
   
               } else if (relatedObject != null && relatedObject.getClass().isArray()) {
                  handleMultiCardinalityRelationship(item, fmd, resultContainer, relatedObject);
               } 
            }
         } else {
            // The value is set even when null, in which case ReflectionUtil.setField only logs a
            // warning.
            value = getPropertyValue(resourceObject, fmd, resultContainer);
            ReflectionUtil.setField(item, fmd.getField(), value);
         }
      }

      return item;
   }

   /**
    * Resolves a field value in one of three ways. A nested model builds a nested instance from the
    * same object. An empty property name yields the object itself. Otherwise the named property is
    * read and converted to the field's declared type; for example, property "name" on a String
    * field returns that stored value converted to String.
    */
   private Object getPropertyValue(Object resourceObject, FieldMetadata fmd, 
                                   ResultContainer resultContainer) {
      Object value = null;
      if (fmd.getNestedModel() != null) {
         @SuppressWarnings("unchecked")
         DataModelMetadata<T> nestedDmm = (DataModelMetadata<T>) fmd.getNestedModel();
         value = createItem(nestedDmm, resourceObject, resultContainer);
      } else {
         String propertyName = fmd.getPropertyName();
         if (StringUtil.isNullOrEmpty(propertyName)) {
            value = resourceObject;
         } else {
            value = resultContainer.getPropertyValue(resourceObject, propertyName, 
                  fmd.getField().getType());
         }
      }

      return value;
   }

   /**
    * Starts at the resource object and replaces it, relation by relation, with the value stored
    * under that relation. For relationships [a, b], it returns b's value on the object found under
    * a. If an intermediate value has no reference uid, including an array, the result is null. The
    * final value is returned unchecked, so it may be an array.
    */
   private Object getRelatedObject(Object resourceObject, FieldMetadata fmd, 
                                   ResultContainer resultContainer) {
      Object relatedObject = resourceObject;
      for (RelationshipMetadata relationMetadata : fmd.getRelationships()) {
         String srcObjectUID = getRefUid(relatedObject);
         boolean isReferenced = (srcObjectUID != null);
         if (!isReferenced) {
            relatedObject = null;
            break;
         }
         
         Object nextObject = resultContainer.getPropertyValue(relatedObject, 
               relationMetadata.getRelation(), null);
         relatedObject = nextObject;
      }

      return relatedObject;
   }

   /**
    * Returns null when fewer specs exist than index, for example index 1 when only the main query
    * was generated. A result set matches when its queryName equals the spec name, or when both are
    * null.
    */
   private ResultSet getResultSetByQueryIdx(ResultSet[] resultSets, int index){
      List<QuerySpec> querySpecs = _requestProcessor.getQuerySpecs();
      if(index >= querySpecs.size()) {
         return null;
      }

      String name = querySpecs.get(index).name;
      for(ResultSet resultSet : resultSets){
         if(name == resultSet.queryName || (name != null && name.equals(resultSet.queryName))){
            return resultSet;
         }
      }
      return null;
   }

   /**
    * Related objects missing from the container are skipped, so the field's array can be shorter
    * than the related array. For example, three references with one missing give a two-element
    * array.
    */
   private void handleMultiCardinalityRelationship(T item, FieldMetadata fmd, 
                                                   ResultContainer resultContainer, 
                                                   Object relatedObject) {
      List<Object> values = new ArrayList<Object>();

      Object[] relObjects = (Object[]) relatedObject;
      for (Object nestedObject : relObjects) {
         boolean contains = resultContainer.containsObject(nestedObject);
         if (!contains) {
            _logger.debug("Related object not returned by DataService: " + nestedObject);
         } else {
            values.add(getPropertyValue(nestedObject, fmd, resultContainer));
         }
      }
      setMultiCardinalityValues(item, fmd.getField(), values);
      
   }

   /**
    * The field is set only when the related object's properties were returned; otherwise it keeps
    * its default.
    */
   private void handleSingleCardinalityRelationship(T item, FieldMetadata fmd,
                                                    ResultContainer resultContainer,
                                                    Object relatedObject) {
      boolean contains = resultContainer.containsObject(relatedObject);
      if (!contains) {
         _logger.debug("Related object not returned by DataService: " + relatedObject);
      } else {
         Object value = getPropertyValue(relatedObject, fmd, resultContainer);
         
         ReflectionUtil.setField(item, fmd.getField(), value);
      }
   }

   private void processResultSets(ResultSet[] resultSets) {
      ResultSet resultSet = getResultSetByQueryIdx(resultSets, 0);
      ResultSet relationshipResultSet = getResultSetByQueryIdx(resultSets, 1);
      _response._error = extractFirstError(resultSets);

      if (resultSet == null || resultSet.items == null) {
         // nothing to process, log what is missing
         if (resultSet == null) {
            _logger.debug("Null mainResultSet retrieved");
         } else {
            _logger.debug("Null mainResultSet.items retrieved");
         }
      } else { 
         // put the related objects into a map. This way we can check the map to find the 
         // more associations as we build our data objects.
         ResultContainer resultContainer = new ResultContainer();
         // Relationship items go in before any main item so that related objects can be found
         // while each instance is built.
         if (relationshipResultSet != null) {
            resultContainer.addResultSet(relationshipResultSet);
         }

         // Each main item is added before createItem reads its properties and removed afterwards,
         // so the container holds one main item at a time.
         for (ResultItem item : resultSet.items) {
            resultContainer.addResultItem(item);

            _response._dataModels.add(createItem(_requestProcessor.getDataModelMetadata(), 
                  item.resourceObject, resultContainer));

            resultContainer.removeResultItem(item);
         }

         // Facets and the total count are taken from the main result set only.
         _response._facetInfo.addAll(Arrays.asList(resultSet.facets));
         _response._totalResultCount = resultSet.totalMatchedObjectCount;
      }
   }

   /**
    * Only array-typed fields are set. A field of any other type is left untouched even when values
    * were found.
    */
   private void setMultiCardinalityValues(T item, Field field, List<Object> values) {
      Class<?> type = field.getType();
      if (type.isArray()) {
         Class<?> componentType = type.getComponentType();
         // The array is sized to the values found, typed by the field's component type, for
         // example String for a String[] field.
         Object array = Array.newInstance(componentType, values.size());
         int idx = 0;
         for (Object object : values) {
             // Array.set throws IllegalArgumentException when a value cannot be stored in the
             // component type. The wrapper below adds the value, its class, the field and the
             // declaring class to the message.
             try {
                Array.set(array, idx++, object);
             } catch (RuntimeException e) {
                 // Wrap and rethrow
                 Class<?> objectType = object != null ? object.getClass() : null;
                 StringBuilder sb = new StringBuilder(50);
                 sb.append("Failed to add object ");
                 sb.append(object);
                 sb.append(" (");
                 sb.append(objectType);
                 sb.append(")");
                 sb.append(" to the array of type ");
                 sb.append(componentType.getName());
                 sb.append(" belonging to field ");
                 sb.append(field.getName());
                 sb.append(" from class ");
                 sb.append(field.getDeclaringClass().getName());
                 RuntimeException re = new RuntimeException(sb.toString());
                 re.initCause(e);
                 throw re;
             }
         }
         ReflectionUtil.setField(item, field, array);
      }
   }

}
