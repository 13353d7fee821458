package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.impl.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility computing certain vise {@code FacetInfo}'s over query results. In particular, handles FacetInfo's over
 * indirectly retrieved (or "related") properties: such FacetInfo's are associated with the names of the relations to
 * the related object properties of the ResultSet's.
 *
 */
public final class RelatedObjectPropertyFacets {
   private static final Logger _logger = LoggerFactory.getLogger(RelatedObjectPropertyFacets.class);
   private final ViseQueryExecutor _queryExecutor;

   public RelatedObjectPropertyFacets(ViseQueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   /**
    * Eventually computes the facets over some related object's property of the result set.
    *
    * @param coreQueryService
    *           used to issue the queries for obtaining the related property values
    * @param originalResultSetList
    *           the (input, un-enriched) result set against which to evaluate facets
    * @param resultSpec
    *           specifies the facet constraints for which we may be required to return results
    * @return the list of {@link FacetInfo}'s, one for each of the #propSpec's that have a relation in the given
    *   resultSpec
    */

   public List<FacetInfo> get(
         CoreQueryService coreQueryService,
         List<ResultSet> originalResultSetList,
         ResultSpec resultSpec) {
      // Only facets whose propSpec names a relation are computed here; all others are ignored.
      List<PropertySpec> relatedObjectPropertySpecs = getRelatedObjectFacetSpecs(resultSpec);

      if (relatedObjectPropertySpecs.isEmpty()) {
         // No related object facets to calculate
         return Collections.emptyList();
      }

      // Compute the set of resource objects in the query's result set
      Set<Object> viseResourceReferences = new HashSet<>();
      // A set, so a reference returned in several result sets is queried only once.
      extractReturnedResourceObjects(originalResultSetList, viseResourceReferences);

      // With no returned items no query runs, and no facet is returned even if related facets were
      // requested.
      if (viseResourceReferences.isEmpty()) {
         return Collections.emptyList();
      }

      List<FacetInfo> facetInfoList = new ArrayList<>(relatedObjectPropertySpecs.size());

      for(PropertySpec propertySpec : relatedObjectPropertySpecs) {
         // Checked per spec inside the loop, so an invalid spec throws IllegalArgumentException
         // after the queries for earlier specs have already run.
         validateFacetPropSpec(propertySpec);

         RelatedObjectPropertyValueSet valueSetPair =
               retrieveRelatedObjectPropertyValueSet(coreQueryService, viseResourceReferences, propertySpec);

         List<FacetValue> facetValues = createViseFacetValues(
               propertySpec,
               valueSetPair.propertyValueSet,
               valueSetPair.relatedObjectTypes);

         FacetInfo facetInfo = new FacetInfo();
         facetInfo.propSpec = propertySpec;
         // Facet values follow the value set's iteration order, which is unspecified.
         facetInfo.facetValues = facetValues.toArray(new FacetValue[facetValues.size()]);

         facetInfoList.add(facetInfo);
      }

      return facetInfoList;
   }

   /**
    * Filters the facet #propSpec's in the result spec, returns the ones which have a {@code propSpec.relation}
    * property set.
    */
   private List<PropertySpec> getRelatedObjectFacetSpecs(ResultSpec resultSpec) {
      final List<PropertySpec> relatedObjectFacetSpecs;

      if (resultSpec != null && !ArrayUtils.isEmpty(resultSpec.facets)) {
         relatedObjectFacetSpecs = new ArrayList<>(resultSpec.facets.length);

         for (FacetSpec facetSpec : resultSpec.facets) {
            PropertySpec propSpec = facetSpec.propSpec;

            // StringUtils.isEmpty treats both null and "" as no relation.
            if (!StringUtils.isEmpty(propSpec.relation)) {
               // The related-object property spec has a relation from
               // the possible resources in the computed result set
               relatedObjectFacetSpecs.add(propSpec);
            }
         }

      } else {
         return Collections.emptyList();
      }

      return relatedObjectFacetSpecs;
   }

   private void extractReturnedResourceObjects(List<ResultSet> originalResultSetList, Set<Object> targetSet) {

      for (ResultSet originalResultSet : originalResultSetList) {
         // Empty result sets are skipped before the index lookups, so a missing @modelKey or @type
         // throws only for a set that has items.
         if (originalResultSet.getItems().size() == 0) {
            continue;
         }
         List<String> properties = originalResultSet.getProperties();

         int modelKeyPropertyIndex = getRequiredPropertyIndex(properties, "@modelKey");
         int typePropertyIndex = getRequiredPropertyIndex(properties, "@type");

         for (ResourceItem resourceItem : originalResultSet.getItems()) {
            List<Object> propertyValues = resourceItem.getPropertyValues();

            Object virtualResourceId = propertyValues.get(modelKeyPropertyIndex);

            // The @type value must be a String or the cast throws ClassCastException.
            String virtualResourceType = (String)resourceItem.getPropertyValues().get(typePropertyIndex);

            Object viseResourceReference = ReferenceConverter.toViseResourceReference(virtualResourceId, virtualResourceType);

            targetSet.add(viseResourceReference);
         }
      }
   }

   private int getRequiredPropertyIndex(List<String> properties, String propName) {
      int index = properties.indexOf(propName);
      if (index < 0) {
         throw new IllegalStateException("Required property not present in the ResultSet: " + propName);
      }

      return index;
   }

   private RelatedObjectPropertyValueSet retrieveRelatedObjectPropertyValueSet(
         CoreQueryService coreQueryService,
         Set<Object> viseResourceReferences,
         PropertySpec propSpec) {
      // Holds because validateFacetPropSpec has already run for this spec in the only caller.
      assert propSpec.propertyNames.length == 1;
      String relatedPropertyName = propSpec.propertyNames[0];

      QuerySpec relatedPropertyValuesCoreQuery = buildQueryForRelatedProperty(
            viseResourceReferences,
            propSpec.relation,
            relatedPropertyName);

      // The guard keeps the query from being rendered when debug logging is off.
      if (_logger.isDebugEnabled()) {
         _logger.debug("Dispatching query to evaluate facet over related object property {}:\n{}",
               propSpec, Utils.renderQuerySpec(relatedPropertyValuesCoreQuery));
      }

      DynamicProviderResultSet relatedPropertyValuesQueryResult =
            _queryExecutor.execute(coreQueryService, relatedPropertyValuesCoreQuery);

      return gatherRelatedFacetValues(relatedPropertyName, relatedPropertyValuesQueryResult);
   }

   private RelatedObjectPropertyValueSet gatherRelatedFacetValues(
         final String relatedPropertyName,
         DynamicProviderResultSet relatedPropertyValuesQueryResult) {
      Set<Object> relatedPropertyValueSet = new HashSet<>();
      Set<String> relatedTypes = new HashSet<>();

      if (ArrayUtils.isEmpty(relatedPropertyValuesQueryResult.items)) {
         return new RelatedObjectPropertyValueSet(relatedPropertyValueSet, relatedTypes);
      }

      for (ResultItem resultItem : relatedPropertyValuesQueryResult.items) {
         if (resultItem == null ||
               ArrayUtils.isEmpty(resultItem.properties)) {
            continue;
         }

         // The type is recorded for every item with properties, even when none of them is the
         // facet property.
         String relatedObjectType = ReferenceConverter.getResourceObjectType(resultItem.resourceObject);
         relatedTypes.add(relatedObjectType);

         for (PropertyValue propertyValue : resultItem.properties) {
            if (relatedPropertyName.equals(propertyValue.propertyName)) {
               // Each distinct value is kept once by equals, and a null value is kept as well.
               relatedPropertyValueSet.add(propertyValue.value);
            }
         }
      }

      return new RelatedObjectPropertyValueSet(relatedPropertyValueSet, relatedTypes);
   }

   /**
    *
    * @param propSpec
    *           the facet property spec with a relation and a single property name
    * @param relatedPropertyValueSet
    *           the distinct values of the related property
    * @param relatedTypes
    *           the types of the related objects
    * @return a list of {@link FacetValue}'s, one for each distinct property value in {@code relatedPropertyValueSet}
    */
   private List<FacetValue> createViseFacetValues(
         final PropertySpec propSpec,
         Set<Object> relatedPropertyValueSet,
         Set<String> relatedTypes) {

      // relatedTypes is non-empty whenever a value exists, since each value's item also added its
      // type, so union always receives at least one constraint.
      List<FacetValue> viseFacetValues = new ArrayList<>(relatedPropertyValueSet.size());

      for (Object propertyValue : relatedPropertyValueSet) {
         List<Constraint> listOfEachRelatedTypeConstraints = new ArrayList<>(relatedTypes.size());

         // A single value might correspond to more than a single types of related object.
         for (String relatedResourceType : relatedTypes) {
            PropertyConstraint propertyConstraint = new PropertyConstraint();
            {
               // We are going to chain this specific related object property constraint with other related
               // object property constraints using OR

               propertyConstraint.targetType = relatedResourceType;
               propertyConstraint.propertyName = propSpec.propertyNames[0];
               propertyConstraint.comparator = Comparator.EQUALS;
               propertyConstraint.comparableValue = propertyValue;
            }
            listOfEachRelatedTypeConstraints.add(propertyConstraint);
         }

         // The same value may belong to several related types, so one EQUALS constraint per type
         // is joined with OR.
         Constraint resourceCentricConstraint = union(listOfEachRelatedTypeConstraints);

         // The constraint is on the last type along the relation.
         // We need to express this constraint in terms of constraints on the first type in the relation.
         // Hence, we apply relational filters until the constraint covers the starting type of the relation.
         final String[] reversedRelationSpec = propSpec.relation.split(";");
         {
            // Walking from last to first leaves the first relation outermost, and only that one is
            // restricted to propSpec.type. For example, "a;b" gives a (propSpec.type) over b
            // (null) over the property constraint.
            for (int i = reversedRelationSpec.length - 1; i >= 0; --i) {
               String relation = reversedRelationSpec[i];

               RelationalConstraint relationalConstraint = new RelationalConstraint();
               // We are going to chain this constraint with other relational constraints eventually.
               relationalConstraint.targetType = (i == 0) ? propSpec.type : null;
               relationalConstraint.relation = relation;
               relationalConstraint.constraintOnRelatedObject = resourceCentricConstraint;
               resourceCentricConstraint = relationalConstraint;
            }
         }

         // we have the constraint for the first type, we can now create the facet value

         FacetValue facetValue = new FacetValue();
         facetValue.constraint = resourceCentricConstraint;
         facetValue.value = propertyValue;
         viseFacetValues.add(facetValue);
      }

      return viseFacetValues;
   }

   private static QuerySpec buildQueryForRelatedProperty(
         Set<Object> objRefs,
         final String relation,
         final String propertyName) {
      // StringUtils.split drops empty tokens. The relation is never empty here because specs
      // without one were filtered out.
      String[] reversedRelationSpec = StringUtils.split(relation, ";");

      Constraint relationCentricConstraint = QueryUtil
            .combineIntoSingleConstraint(objRefs.toArray(), Conjoiner.OR);

      // Wrap the initial constraint in inverse relational constraints along the relation spec
      for (final String relationToTarget : reversedRelationSpec) {
         RelationalConstraint relationalConstraint = new RelationalConstraint();

         // We are going to chain this constraint with other relational constraints eventually.
         // The target type is left null.
         relationalConstraint.targetType = null;
         relationalConstraint.hasInverseRelation = true;
         relationalConstraint.relation = relationToTarget;
         relationalConstraint.constraintOnRelatedObject = relationCentricConstraint;
         relationCentricConstraint = relationalConstraint;
      }

      PropertySpec propertySpec = new PropertySpec();
      propertySpec.propertyNames = new String[]{propertyName};

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = relationCentricConstraint;
      resourceSpec.propertySpecs = new PropertySpec[]{propertySpec};

      QuerySpec querySpec = new QuerySpec();
      querySpec.name = "Property values for " + relation + ";" + propertyName;
      querySpec.resourceSpec = resourceSpec;

      return querySpec;
   }

   private static Constraint union(List<Constraint> eachRelatedTypeConstraints) {
      assert eachRelatedTypeConstraints.size() > 0;
      // A single constraint is returned as is rather than wrapped in a one-element OR.
      if (eachRelatedTypeConstraints.size() == 1) {
         return eachRelatedTypeConstraints.get(0);
      } else {
         CompositeConstraint compositeConstraint = new CompositeConstraint();
         compositeConstraint.conjoiner = Conjoiner.OR;
         compositeConstraint.nestedConstraints = eachRelatedTypeConstraints.toArray(
               new Constraint[eachRelatedTypeConstraints.size()]);
         return compositeConstraint;
      }
   }

   private void validateFacetPropSpec(PropertySpec propSpec) {
      // ArrayUtils.getLength returns 0 for null, so a null names array is rejected too.
      if (ArrayUtils.getLength(propSpec.propertyNames) != 1) {
         String error = "Invalid FacetSpec.propSpec.propertyNames: must contain exactly one property name";
         throw new IllegalArgumentException(error);
      }
   }

   private static final class RelatedObjectPropertyValueSet {
      public final Set<Object> propertyValueSet;
      public final Set<String> relatedObjectTypes;

      public RelatedObjectPropertyValueSet(Set<Object> propertyValueSet, Set<String> relatedObjectTypes) {
         this.propertyValueSet = propertyValueSet;
         this.relatedObjectTypes = relatedObjectTypes;
      }
   }
}
