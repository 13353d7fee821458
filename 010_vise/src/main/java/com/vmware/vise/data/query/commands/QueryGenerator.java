package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultSpec;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class holding static methods for turning the annotations of a DataModel
 * class into QuerySpec instances.
 * 
 * Returned collections from all of the methods in this class are
 * new and not thread-safe.
 */
final class QueryGenerator {

   /**
    * Private constructor prevents this class from being instantiated.
    */
   private QueryGenerator() {
   }

   /** Log */
   private static final Log _logger = LogFactory
         .getLog(QueryGenerator.class);

   /** Generator for unique identifier strings */
   private static final IdGenerator ID_GENERATOR = new IdGenerator();

   /** Label used for source entity identity queries */
   private static final String IDENTITY_QUERY_LABEL = "IdentityQuery";

   /** Empty String array, used for array conversions */
   private static final String[]EMPTY_STRINGS = new String[0];

   /**
    * Builds the collection of queries to submit to the DataService to
    * fulfill the DataFetchCommand request.
    *
    * @param entityReferences
    *           The collection of entity references that the query is executed
    *           on. Null references are logged and skipped.
    *
    * @param metaData
    *           DataModel creation metadata for a given query. Must be non-null.
    *
    * @return
    *           A Map of QueryContainer instances keyed by unique query names:
    *           one relational query per entity reference and relation if the
    *           DataModel defines relations, otherwise a single identity query.
    *           The Map will not be null.
    * 
    */
   static <T extends DataModel>
      Map<String, QueryContainer> createQuerySpecs(Collection<Object>entityReferences,
                                                   DataModelMetaData<T>metaData) {

      if(metaData == null) {
         throw new IllegalArgumentException("metaData param cannot be null");
      }

      if(entityReferences == null) {
         _logger.warn("entityReferences param should not be null");
         return Collections.emptyMap();
      }

      // Copying into a HashSet drops duplicates and leaves the caller's collection untouched
      // before null is removed.
      Set<Object>nonNullReferences = new HashSet<Object>(entityReferences);

      if(nonNullReferences.contains(null)) {
         _logger.warn("entityReferences param should not contain nulls");
         nonNullReferences.remove(null);
      }

      // A DataModel with any relation gets only relational queries. Its source properties are
      // fetched through those queries rather than through a separate identity query.
      if(metaData.hasRelations()) {
         return getRelationalQueryMap(nonNullReferences, metaData);
      }

      return getIdentityQueryMap(nonNullReferences, metaData);
   }

   /**
    * Builds a relational query for every combination of source entity
    * reference and relation defined on the DataModel.
    *
    * @param entityReferences
    *           Source entity references for generating queries; must be non-null
    *           and have no null entries
    *
    * @param metaData
    *           DataModel creation metadata for given query. Must be non-null
    *           and should define at least one relationship.
    *
    * @return
    *           Map of QueryContainer instances keyed by their unique query
    *           names; will be non-null.
    */
   private static <T extends DataModel>
      Map<String, QueryContainer>getRelationalQueryMap(Collection<Object>entityReferences,
                                                       DataModelMetaData<T>metaData) {

      assert(entityReferences != null);
      assert(!entityReferences.contains(null));
      assert(metaData != null);

      // One query per entity and relation: 3 entities and 2 relations give 6 entries.
      int capacity = entityReferences.size() * metaData.getRelations().size();

      Map<String, QueryContainer>queriesByRelation =
         new HashMap<String, QueryContainer>(capacity);

      // Key:   unique query names
      // Value: QueryContainer instance tracking it
      
      for (Object ref : entityReferences) { // get all queries

         processRelatedQueries(ref, queriesByRelation, metaData);
      }

      return queriesByRelation;
   }

   /**
    * Generates one query per relation defined in the data model for a single
    * entity reference and adds them to the given map.
    *
    * @param entityReference
    *           Source entity reference from which property and relationship
    *           values are obtained. It must be non-null.
    *
    * @param queriesByRelation
    *           Map receiving the generated QueryContainer instances, keyed by
    *           their unique query names. Must be non-null.
    *
    * @param metaData
    *           DataModel creation metadata for a given query. Must be non-null.
    */
   private static <T extends DataModel>
      void processRelatedQueries(Object entityReference,
                                 Map<String, QueryContainer>queriesByRelation,
                                 DataModelMetaData<T>metaData) {

      assert(entityReference != null);
      assert(queriesByRelation != null);
      assert(metaData != null);   

      // The identity constraint is built once per entity and shared by all of that entity's
      // relation queries.
      ObjectIdentityConstraint constraintOnSourceEntity = QueryUtil
            .createObjectIdentityConstraint(entityReference);

      for (String relation : metaData.getRelations()) {

         QuerySpec qs = createRelationalQuerySpec(constraintOnSourceEntity,
                                                  metaData, relation);
   
         QueryContainer relationalQueryContainer =
                             QueryContainer.getRelationalInstance(relation,
                                                   entityReference, qs);
   
         // The name is set after the container is built. The container holds this same QuerySpec,
         // so the name is visible through it. The generator is static, so names are unique across
         // all calls in the JVM.
         String uniqueQueryName = ID_GENERATOR.getUniqueId(relation);
         qs.name = uniqueQueryName;
   
         // Query names are unique, so put never replaces an earlier container.
         queriesByRelation.put(uniqueQueryName, relationalQueryContainer);
      }
   }

   /**
    * Creates a QuerySpec that matches the source entity itself or the
    * entities related to it over the given relation.
    *
    * @param objectIdentityConstraint
    *           Constraint identifying the source entity. Must be non-null.
    *
    * @param metaData
    * DataModel creation metadata for a given query. Must be non-null.
    *
    * @param relationalName
    * Relation label for a given traversal of a relationship. Must be non-null.
    *
    * @return
    * QuerySpec object for the source entity and the relation.
    */
   private static <T extends DataModel>
      QuerySpec createRelationalQuerySpec(ObjectIdentityConstraint objectIdentityConstraint,
                                          DataModelMetaData<T>metaData,
                                          String relationalName) {

      assert(objectIdentityConstraint != null);
      assert(metaData != null);
      assert(relationalName != null);

      Boolean bool = Boolean.TRUE;

      RelationalConstraint relationalConstraint =
         QueryUtil.createRelationalConstraint(relationalName.toString(),
                                              objectIdentityConstraint,
                                              bool,
                                              null);

      // Source entity OR its related entities
      CompositeConstraint relatedEntityConstraint = new CompositeConstraint();
      // OR joins the entity itself with its related entities, so one result carries both source
      // and related property values, and QueryContainer later separates them by UID.
      relatedEntityConstraint.nestedConstraints = new Constraint[]{objectIdentityConstraint,
                                                                   relationalConstraint};
      relatedEntityConstraint.conjoiner = Conjoiner.OR;

      ResourceSpec rs = createRelatedResourceSpec(relatedEntityConstraint, metaData,
                                                  relationalName);

      QuerySpec querySpec = new QuerySpec();

      querySpec.resourceSpec = rs;
      querySpec.resultSpec = new ResultSpec();
      return querySpec;
   }

   /**
    * Returns a ResourceSpec object combining the given constraint with a
    * PropertySpec for the source entity properties and the properties of the
    * given relation.
    *
    * @param rc
    * Constraint of the resource spec.
    *
    * @param metaData
    * DataModel creation metadata for a given query. Must be non-null.
    *
    * @param relationalName
    * Relation label for a given traversal of a relationship. Must be non-null.
    *
    * @return
    * ResourceSpec holding the constraint and a single PropertySpec.
    */
   private static <T extends DataModel>
      ResourceSpec createRelatedResourceSpec(Constraint rc,
                                             DataModelMetaData<T>metaData,
                                             String relationalName) {

      assert(metaData != null);
      assert(relationalName != null);

      PropertySpec rPS = createRelatedPropertySpec(metaData, relationalName);

      ResourceSpec rrs = new ResourceSpec();
      rrs.constraint = rc;
      rrs.propertySpecs = new PropertySpec[]{rPS};

      return rrs;
   }

   /**
    * Generates a PropertySpec for a given relation label. The type on the
    * PropertySpec is the source entity type of metaData; the property names
    * are those of the source entity fields together with those of the fields
    * of the given relation.
    *
    * @param metaData
    * DataModel creation metadata for a given query. Must be non-null.
    *
    * @param relation
    * Relation label for a given traversal of a relationship. Must be non-null.
    *
    * @return
    * PropertySpec with the combined property names.
    */
   private static <T extends DataModel>
      PropertySpec createRelatedPropertySpec(DataModelMetaData<T>metaData,
                                             String relation) {

      assert(metaData != null);
      assert(relation != null);

      Set<String> sourceEntityProperties = metaData.getSourceEntityFields().getPropertiesAsSet();
      // This is non-null for every relation taken from getRelations, because the metadata builds
      // one container per label.
      Set<String> relationalProperties = metaData.getFieldsByRelationship(relation).getPropertiesAsSet();

      final int capacity = sourceEntityProperties.size() + relationalProperties.size();

      // The union removes shared names: source {name} and relation {name, id} give {name, id}. The
      // order of the resulting array is not defined.
      Set<String> combinedProperties = new HashSet<String>(capacity);
      combinedProperties.addAll(sourceEntityProperties);
      combinedProperties.addAll(relationalProperties);

      String[] relatedProperties = combinedProperties.toArray(EMPTY_STRINGS);

      PropertySpec rps = new PropertySpec();

      // The type is the source entity type, even though related entities also match the
      // constraint.
      rps.type = metaData.getSourceEntityType();
      rps.propertyNames = relatedProperties;

      return rps;
   }

   /**
    * Generates a simple Query using only Property-annotated fields on the
    * DataModel class described by the metadata param. 
    * 
    * @param entityReferences
    * Source entity references from which property values
    * are obtained.
    *
    * @param metaData
    * DataModel creation metadata for a given query. Must be non-null.
    *
    * @return
    * Map containing a single QueryContainer instance, keyed by its unique
    * query name.
    *
    */
   private static <T extends DataModel>
      Map<String, QueryContainer>getIdentityQueryMap(Collection<Object>entityReferences,
                                                     DataModelMetaData<T>metaData) {

      assert(entityReferences != null);
      assert(!entityReferences.contains(null));
      assert(metaData != null);

      // Even an empty reference set produces one identity query.
      QueryContainer queryContainer = getIdentityQueryContainer(entityReferences, metaData);

      String name = ID_GENERATOR.getUniqueId(IDENTITY_QUERY_LABEL);

      QuerySpec querySpec = queryContainer.getQuerySpec();
      // This is the same reference the container holds, so naming it here also names the
      // container's QuerySpec.
      querySpec.name = name;

      Map<String, QueryContainer>retval = new HashMap<String, QueryContainer>(1);
      retval.put(name, queryContainer);

      return retval;
   }

   /**
    * Gets an Identity QueryContainer from collections of source entity
    * references and a DataModel metadata object defining that type.
    *
    * @param sourceEntityReferences
    * Source entity references from which property values are obtained. Must
    * be non-null, must not contain null references.
    *
    * @param metaData
    * DataModel creation metadata for a given query. Must be non-null.
    *
    * @return identity QueryContainer instance. It will not be null.
    *
    */
   private static <T extends DataModel>
      QueryContainer getIdentityQueryContainer(Collection<Object>sourceEntityReferences,
                                               DataModelMetaData<T>metaData) {

      assert(sourceEntityReferences != null);
      assert(!sourceEntityReferences.contains(null));
      assert(metaData != null);

      String[] sourcePropertyNames = metaData.getSourceEntityFields().getPropertiesAsArray();

      QuerySpec identityQuerySpec = QueryUtil.buildQuerySpec(
                                         sourceEntityReferences.toArray(),
                                         sourcePropertyNames);

      return QueryContainer.getIdentityInstance(sourceEntityReferences, identityQuerySpec);
   }

   /**
    * Generates unique, monotonically increasing ID names for QuerySpec
    * objects, so that query names can be used as lookup keys. This class is
    * thread-safe.
    */
   private static class IdGenerator{

      /** Longest length of a long type String */
      private static final int longDigits = String.valueOf(Long.MAX_VALUE).length();

      /** Prefix used with IDs. */
      private static final String LABEL = "DataFetchCommand";

      /** Long value representing the current query name number. */
      private final AtomicLong currentId;

      /**
       * Initialize the first ID number to 0.
       */
      IdGenerator() {

         currentId = new AtomicLong();
      }

      /**
       * Returns the current id value and atomically advances it.
       *
       * @return The id value before the increment.
       */
      private long getCurrentId() {

         // getAndIncrement gives concurrent callers distinct values. The first ID issued is 0.
         return currentId.getAndIncrement();
      }

      /**
       * Helper method to zero-pad long values such that they all have the same
       * string length, so that they sort correctly as Strings (e.g., "9"
       * would otherwise sort after "10").
       *
       * @param l
       *           The long value to convert to a String.
       *
       * @return
       *           String padded with leading zeros to the number of digits
       *           of Long.MAX_VALUE. Will not be null.
       *
       */
      private static String getLongAsZeroPaddedString(long l) {

         StringBuilder sb = new StringBuilder();
         sb.append(String.valueOf(l));

         // Pads to 19 digits, the length of Long.MAX_VALUE. For example, 42 becomes 17 zeros
         // followed by "42".
         while(sb.length() < longDigits) {
            sb.insert(0,'0');
         }

         return sb.toString();
      }

      /**
       * Helper method to assemble a unique ID ending with the given suffix.
       *
       * @param runId
       *           String appended to the generated ID.
       *
       * @return
       *           String made of the prefix, the zero-padded next ID number
       *           and runId.
       */
      private String getUniqueId(String runId) {

         StringBuilder sb = new StringBuilder();

         sb.append(LABEL);
         sb.append(getLongAsZeroPaddedString(getCurrentId()));
         // Example: ID 7 with suffix "IdentityQuery" gives "DataFetchCommand", then 18 zeros and
         // "7", then "IdentityQuery". The number has a fixed width, so names with the same suffix
         // sort in the order they were issued.
         sb.append(runId);

         return sb.toString();
      }
   }
}
