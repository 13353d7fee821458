package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class for processing
 */
final class ResultSetUtil {
   private static Log _logger = LogFactory.getLog(ResultSetUtil.class);

   private ResultSetUtil(){
   }

   /**
    * Process result sets and populates a map using query names as keys and
    * the corresponding query container as the map value.
    *
    * @param dataServiceResults Result sets to process.  May be null.
    * @param queriesById Map to popular query results with. Must not be null.
    */
   static void processResultSets(
      ResultSet[] dataServiceResults,
      Map<String, QueryContainer> queriesById) {
      if(queriesById == null){
         throw new IllegalArgumentException(
            "queriesById cannot be passed as null");
      }

      if(dataServiceResults == null){
         // log warn
         _logger.warn("Null dataServiceResults");
         return;
      }

      for(ResultSet rs: dataServiceResults){

         // Null result sets are skipped, and the remaining ones are still processed.
         if(rs == null){
            _logger.warn("Encountered null resultSet");
            continue;
         }

         // Every result set's queryName must be a key in queriesById, because processResultItems
         // asserts that the looked-up container is non-null.
         QueryContainer qc = queriesById.get(rs.queryName);
         processResultItems(rs.items, qc);
      }
   }

   /**
    * Generate data models of the specified type with the provided query results.
    *
    * @param metaData Meta data instance to create instances of. Must not be null.
    * @param queriesById query results to process.  Must not be null.  Popular
    * resulting instance attributes.
    * @return The generated data model instances.
    */
   static <T extends DataModel> Collection<T> generateQueryObjects(
      DataModelMetaData<T> metaData, Map<String, QueryContainer> queriesById){
      if(metaData == null){
         throw new IllegalArgumentException(
            "metaData cannot be passed as null");
      }

      if(queriesById == null){
         throw new IllegalArgumentException(
            "queriesById cannot be passed as null");
      }

      // One InstanceContainer is shared across all queries, so values from different queries for
      // the same source uid merge into a single instance.
      Class<T> classDef = metaData.getClassDefinition();
      InstanceContainer<T> contaienr = new InstanceContainer<T>(classDef);

      Collection<QueryContainer> queries = queriesById.values();

      for(QueryContainer qc : queries) {
         processQueryContainer(metaData, qc, contaienr);
      }

      // This is the map's live values view, in no particular order.
      return contaienr.getGeneratedObjects();
   }

   private static void processResultItems(
      ResultItem[] items, QueryContainer qc) {
      assert qc != null;

      if(items == null){
         // log warn
         _logger.warn("Null resultItems encountered");
         return;
      }

      for(ResultItem resultItem : items){
         // null ResultItem, shouldn't happen but guarding just in case.
         if(resultItem == null){
            _logger.warn("Null resultItem encountered");
            continue;
         }

         // An item provider is recorded only when the item carries a resourceObject.
         if(resultItem.resourceObject != null){
            qc.addItemProvider(resultItem.resourceObject);
         }

         for(PropertyValue pv: resultItem.properties){
            // null propertyValue, shouldn't happen but guarding just in case.
            if(pv == null){
               _logger.warn("Null propertyValue encountered");
               continue;
            }

            // Property values without their own resourceObject inherit the item's, so they can
            // later be grouped by entity. This mutates the incoming PropertyValue.
            if(pv.resourceObject == null) {
               pv.resourceObject = resultItem.resourceObject;
            }

            qc.addPropertyValue(pv);
         }
      }
   }

   private static <T extends DataModel> void processQueryContainer(
      DataModelMetaData<T> metaData, QueryContainer qc,
      InstanceContainer<T> contaienr) {
      assert contaienr != null;
      assert metaData != null;
      assert qc != null;

      // Source references and source values are applied first. Related values and references are
      // applied only for queries that have a relation. getInstance creates on first use, so any of
      // these steps may create the instance.
      processSourceEntityReferences(contaienr, qc);

      processSourceValues(contaienr, metaData, qc);

      if(qc.getRelation() != null){
         processRelatedEntityValues(metaData, qc, contaienr);

         processRelatedEntityReferences(metaData, qc, contaienr);
      }
   }

   private static <T extends DataModel> void processSourceEntityReferences(
      InstanceContainer<T> contaienr, QueryContainer qc) {
      assert contaienr != null;
      assert qc != null;

      Set<String> entityUids = qc.getSourceEntityUids();
      for(String uid: entityUids){
         T instance = contaienr.getInstance(uid);
         // An instance is created if this uid has not been seen before.
         instance.provider = qc.getSourceEntityReference(uid);
      }
   }

   private static <T extends DataModel> void processEntitySourceValues(
      InstanceContainer<T> contaienr, String propertyName, Field field,
      QueryContainer qc, PropertyValueContainer pvc) {
      assert contaienr != null;
      assert propertyName != null;
      assert field != null;
      assert qc != null;
      assert pvc != null;

      Map<String, PropertyValue> pvMap = pvc.getPropertyValuesByUid(propertyName);

      // There is at most one field write per source uid, with the value looked up under that same
      // uid. A uid with no value for the property is skipped.
      for(String uid : qc.getSourceEntityUids()){
         PropertyValue pv = pvMap.get(uid);
         if(pv == null){
            continue;
         }
         T instance = contaienr.getInstance(uid);
         ReflectionUtil.setField(instance, field, pv.value);
      }
   }

   private static <T extends DataModel> void processSourceValues(
      InstanceContainer<T> contaienr, DataModelMetaData<T> metaData,
      QueryContainer qc) {
      assert contaienr != null;
      assert metaData != null;
      assert qc != null;

      // Fields for the source type
      FieldContainer sourceFields = metaData.getSourceEntityFields();

      // Raw string->entity->PropValue container
      PropertyValueContainer sourceProps =
         qc.getSourceEntityPropertyValues();

      // Set of the property names returned from the query
      Set<String> propNames = sourceProps.getPropertyNames();

      // Process the values by uid and push them into the appropriate field.
      for(String propName : propNames){
         // If this query originated from field associated with this type
         if(sourceFields.hasField(propName)){
            Field field = sourceFields.getField(propName);

            // Properties without a matching source field are ignored.
            processEntitySourceValues(contaienr, propName, field,
               qc, sourceProps);
         }
      }
   }

   private static <T extends DataModel> void processRelatedEntityValues(
      DataModelMetaData<T> metaData, QueryContainer qc,
      InstanceContainer<T> contaienr) {
      assert contaienr != null;
      assert metaData != null;
      assert qc != null;

      Set<String> ids = qc.getSourceEntityUids();
      // Related results can be attributed only to a single source entity, so both zero and several
      // uids throw.
      if(ids.size() > 1 || ids.isEmpty()){
         throw new IllegalStateException(
            "Related queries must contain exactly one" +
               "one source entity otherwise it is not possible to resolve related" +
               "entities to a source");
      }

      String uid = ids.iterator().next();
      T instance = contaienr.getInstance(uid);

      FieldContainer fc =
         metaData.getFieldsByRelationship(qc.getRelation());

      PropertyValueContainer pvc =
         qc.getRelatedEntityPropertyValues();

      ReflectionUtil.setRelatedItemPropertyFields(
         instance, fc, pvc);
   }

   private static <T extends DataModel> void processRelatedEntityReferences(
      DataModelMetaData<T> metaData, QueryContainer qc,
      InstanceContainer<T> container) {
      assert container != null;
      assert metaData != null;
      assert qc != null;

      Set<String> ids = qc.getSourceEntityUids();

      if(ids.size() > 1 || ids.isEmpty()){
         throw new IllegalStateException(
            "Related queries must contain exactly one" +
               "one source entity otherwise it is not possible to resolve related" +
               "entities to a source");
      }

      String uid = ids.iterator().next();
      T instance = container.getInstance(uid);

      FieldContainer fc = metaData.getFieldsByRelationship(qc.getRelation());

      // All related entity references go into one field of that single instance.
      Collection<Object> refs = qc.getRelatedEntities().values();

      // Relations without an entity-reference field receive only property values.
      if(fc.hasEntityReferenceField()){
         Field field = fc.getEntityReferenceField();
         ReflectionUtil.setRelatedItemEntityFields(instance, field, refs);
      }
   }

   /**
    * Object container for generating new data model objects based on
    * provided results returned from the query service.  Note,
    * The query service makes "no" guarantees on ordering or result cardinality
    * relative to the requested properties.  This container attempts to
    * uniquely identify a single data model object using the source entity
    * key value {@link QueryContainer#getSourceEntityUids()}
    */
   private static class InstanceContainer<T extends DataModel> {

      /**
       * Keyed by source entity uid, holding one instance per uid.
       */
      private final Map<String, T> _instancesByEntity;
      private final Class<T> _classDef;

      /**
       * Create an instance container for storage and retrieval of new instances
       * based on query provided query results mapped by the source entity value.
       *
       * @param classDef Class definition to generate instances of.
       */
      InstanceContainer(Class<T> classDef){
         _classDef = classDef;
         _instancesByEntity = new HashMap<String, T>();
      }

      /**
       * Return an instance of the specified type by this container.
       *
       * @param sourcePV UID of the source entity. Must not be null.
       * @return A newly created or previously added instance.
       */
      T getInstance(String sourcePV){
         // The first request for a uid instantiates an object, and later requests return that same
         // object.
         T instance = _instancesByEntity.get(sourcePV);
         if(instance == null){
            instance = ReflectionUtil.instantiateDataObject(_classDef);
            _instancesByEntity.put(sourcePV, instance);
         }
         return instance;
      }

      /**
       *
       * @return All previously generated instances for the type.  May not be null.
       */
      Collection<T> getGeneratedObjects(){
         return _instancesByEntity.values();
      }
   }
}
