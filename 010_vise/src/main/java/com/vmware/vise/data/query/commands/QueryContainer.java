package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class holding a generated QuerySpec together with the source entity
 * references it was generated for, and the property values and related
 * entities collected from its results. Used when mapping the results to
 * DataModel objects.
 */
 final class QueryContainer {

   /** Log */
   private static Log _logger = LogFactory.getLog(QueryContainer.class);

   /** Query specification generated for this QueryContainer instance */
   private final QuerySpec _querySpec;

   /* Label for the relationship for this query. */
   private final String _relation;

   /**
    * Source entity references of this query. Unmodifiable view. Keyed by the
    * value returned by QueryUtil.getReferenceUid applied to each Object
    * in the Map.
    */
   private final Map<String, Object> _sourceEntityByUid;

   /**
    * Related entity objects keyed by the result of calling
    * QueryUtil.getReferenceUid on them.
    *
    */
   private final Map<String, Object> _relatedEntityByUid;

   /**
    * Property values whose resource object is one of the source entities.
    */
   private final PropertyValueContainer _sourceEntityProperties;

   /** Property values whose resource object is a related entity. */
   private final PropertyValueContainer _relatedEntityProperties;

   /**
    * Private container constructor.
    *
    * @param relation
    *           String containing a relationship label; null for identity
    *           queries.
    *
    * @param sourceEntities
    *           Collection of source entity reference objects. Must be non-null
    *           and must not contain null references.
    *
    * @param qs
    *           QuerySpec to use when constructing this query container. Must be
    *           non-null.
    *
    */
   private QueryContainer(String relation, Collection<Object> sourceEntities, QuerySpec qs) {

      assert(sourceEntities != null);
      assert(!sourceEntities.contains(null));
      assert(qs != null);

      _relation = relation;

      int size = sourceEntities.size();
      Map<String, Object> provider = new HashMap<String, Object>(size);
      // Entities with the same UID collapse into one entry; the last one iterated becomes the
      // stored reference.
      for(Object ref : sourceEntities) {
         String key = QueryUtil.getReferenceUid(ref);
         provider.put(key, ref);
      }

      // The source entity map is not changed after construction.
      _sourceEntityByUid = Collections.unmodifiableMap(provider);

      // The reference is stored, not copied, so a name set on the QuerySpec after construction is
      // seen through getQuerySpec.
      _querySpec = qs;

      _sourceEntityProperties = new PropertyValueContainer();

      _relatedEntityProperties = new PropertyValueContainer();

      // Only the related-entity map grows after construction; addPropertyValue and addItemProvider
      // fill it.
      _relatedEntityByUid = new HashMap<String, Object>();
   }

   /**
    * Generates a QueryContainer instance for a relational query on a single
    * source entity.
    *
    * @param relation
    *           Relation that connects a source entity to its related
    *           entities. Must be non-null.
    *
    * @param sourceEntity
    *           Entity reference associated with the source of the relation.
    *           Must be non-null.
    *
    * @param qs
    *           QuerySpec instance generated to query the source entity
    *           and its related entities. Must be non-null.
    *
    * @return QueryContainer instance created for the specified relation,
    *         source entity reference, and QuerySpec instance.
    */
   static QueryContainer getRelationalInstance(String relation, Object sourceEntity, QuerySpec qs) {

      if(relation == null) {
         throw new IllegalArgumentException("relation must be non-null");
      }

      if(sourceEntity == null) {
         throw new IllegalArgumentException("sourceEntity must be non-null");
      }

      if(qs == null){
         throw new IllegalArgumentException("querySpec must be non-null");
      }

      // A relational query has exactly one source entity. It is wrapped in a set so that both
      // factories can share the constructor.
      Set<Object> sourceEntities = new HashSet<Object>();
      sourceEntities.add(sourceEntity);

      return new QueryContainer(relation, sourceEntities, qs);
   }

   /**
    * Generates a QueryContainer instance for a collection of source
    * entity references that are used for an identity query. That is,
    * the source entity references will be merely used to look up
    * associated Property values of those objects.
    *
    * @param sourceEntityReferences
    *           Collection of source entity references. Must be non-null
    *           and must not contain null references.
    *
    * @param qs
    *           QuerySpec instance created to query the property values
    *           for the collection of source entity references. Must be
    *           non-null.
    *
    * @return QueryContainer instance created for the collection of source entity
    *         references and the QuerySpec instance param.
    */
   static QueryContainer getIdentityInstance(Collection<Object> sourceEntityReferences,
         QuerySpec qs) {

      if (sourceEntityReferences == null) {
         throw new IllegalArgumentException(
               "sourceEntities must be non-null");
      }

      // An empty collection is accepted and yields a container with no source UIDs.
      if (sourceEntityReferences.contains(null)) {
         throw new IllegalArgumentException(
               "sourceEntities must not contain nulls");
      }

      if (qs == null) {
         throw new IllegalArgumentException("querySpec must be non-null");
      }

      // identity-type QueryContainers have no relation
      return new QueryContainer(null, sourceEntityReferences, qs);
   }

   /**
    * Gets the relationship name of this query.
    *
    * @return
    *           The relationship name of this query; null for identity queries.
    */
   String getRelation() {

      return _relation;
   }

   /**
    * Returns the set of Strings representing UIDs of source entity
    * objects from which queries are generated. This set is not
    * structurally modifiable.
    *
    * @return
    *           Set of the UIDs generated by QueryUtil.getReferenceUid for the
    *           source entity objects.
    */
   Set<String> getSourceEntityUids() {

      // Backed by the unmodifiable map, so removing through the key set throws
      // UnsupportedOperationException.
      return _sourceEntityByUid.keySet();
   }

   /**
    * Gets a single source entity reference used to generate this
    * QueryContainer instance.
    *
    * @param sourceEntityUid
    *           The UID of a source entity reference per the
    *           QueryUtil.getReferenceUid contract.
    *
    * @return
    *           The source entity reference with the given UID, or null if
    *           there is none.
    */
   Object getSourceEntityReference(Object sourceEntityUid) {

      // The parameter is typed Object; a key that is not a String UID finds nothing and returns
      // null.
      return _sourceEntityByUid.get(sourceEntityUid);
   }

   /**
    * Gets the QuerySpec instance that was generated for this container.
    *
    * @return
    *           The QuerySpec of this container.
    */
   QuerySpec getQuerySpec() {

      return _querySpec;
   }

   /**
    * Adds a PropertyValue to the source or related entity property values,
    * depending on whether its resource object is a source entity. A related
    * resource object is also recorded as a related entity. Null values are
    * logged and ignored.
    *
    * @param pv
    *           The PropertyValue to be stored.
    */
   void addPropertyValue(PropertyValue pv) {

      if (pv == null) {

         _logger.warn("QueryContainer received null PropertyValue ref");

         return;
      }

      String key = QueryUtil.getReferenceUid(pv.resourceObject);

      // Values are routed by UID only. A value whose resource object is a source entity never
      // enters the related maps, even when the relation also returns that entity.
      if(_sourceEntityByUid.containsKey(key)) {

         _sourceEntityProperties.addPropertyValue(pv);

      } else {

         _relatedEntityProperties.addPropertyValue(pv);

         // Repeated values for one related entity keep a single map entry, holding the last
         // resource object put.
         _relatedEntityByUid.put(key, pv.resourceObject);
      }
   }

   /**
    * Adds the item provider to the set of related entities associated with
    * this container, unless it is one of the source entities.
    * 
    * @param itemProvider the related entity; a null value is logged and ignored.
    */
   void addItemProvider(Object itemProvider) {
      if(itemProvider == null) {
         _logger.warn("QueryContainer received null PropertyValue ref");
         return;         
      }
      String key = QueryUtil.getReferenceUid(itemProvider);
      
      // Uses the same source-entity exclusion as addPropertyValue, so item providers and property
      // values agree on which entities are related.
      if(!_sourceEntityByUid.containsKey(key)) {
         _relatedEntityByUid.put(key, itemProvider);
      }
   }

   /**
    * Gets the property values mapped to the source entity references
    * of this object.
    *
    * @return
    *           The non-null container of source entity property values.
    */
   PropertyValueContainer getSourceEntityPropertyValues() {

      return _sourceEntityProperties;
   }

   /**
    * Gets the property values mapped to the related entities.
    *
    * @return
    *           The non-null container of related entity property values.
    */
   PropertyValueContainer getRelatedEntityPropertyValues() {

      return _relatedEntityProperties;
   }

   /**
    * Returns an unmodifiable view of the related entities keyed by their UIDs.
    *
    * @return
    *           A non-null Map of UID to related entity object.
    */
   Map<String, Object> getRelatedEntities() {

      // The view is live and reflects entities added after it is returned.
      return Collections.unmodifiableMap(_relatedEntityByUid);
   }

}
