/*
 * Translates the filter of a data-API Query into a tree of VISE Constraints for one target type.
 * The public toConstraint converts the filter. Then, when any of the query's resource models is in
 * the clashing-model set, it narrows the result with an "@type" equality. Filter conversion first
 * pulls out "@modelKey" NOT_EQUAL and NOT_IN keys; if there are any, the filter becomes an EXCEPT
 * of the remaining predicates and identity constraints for those keys. Each remaining predicate is
 * sent to a model-key identity, foreign-key relational, LIKE, UNSET or plain property constraint,
 * and several predicates are joined in a composite using the filter's AND or OR. Property names,
 * relation names and relation direction all come from the shared RiseToViseProperty converter.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.google.common.collect.ImmutableSet;
import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.internal.provider.util.filter.OperatorLikeEvaluator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.uri.VapiUriSchemeUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Converts the filter of a Query into a VISE Constraint for a given
 * target type.
 */

/* package-private */
final class RiseToViseWhereClause {

   /* ********************************************************************** */
   /*                             STATE: Constants                           */
   /* ********************************************************************** */

   // The following models clash with their equivalent DS1 type
   // All such types need an additional '@type' constraint when performing
   // queries using these models
   private static final Set<String> DS2_MODELS_CLASH_WITH_DS1_AGGREGATED_TYPES = ImmutableSet.of(
      "ResourcePool",
      "ComputeResource",
      "DistributedVirtualSwitch");

   /* ********************************************************************** */
   /*                             STATE: Final                               */
   /* ********************************************************************** */

   private final ObjectReferenceService _referenceService;

   /**
    * Supplies VISE property names for ordinary constraints, and the relation name and inverse flag
    * for foreign-key predicates.
    */
   private final RiseToViseProperty _propertyConverter;

   /* ********************************************************************** */
   /*                             CTORS                                      */
   /* ********************************************************************** */

   public RiseToViseWhereClause(
      ObjectReferenceService referenceService,
      RiseToViseProperty propertyConverter) {
      assert (referenceService != null);
      assert (propertyConverter != null);

      _referenceService = referenceService;
      _propertyConverter = propertyConverter;
   }

   /* ********************************************************************** */
   /*                             API                                        */
   /*                                                                        */
   /* ********************************************************************** */

   public Constraint toConstraint(Query riseQuery, String targetType) {
      assert (riseQuery != null);
      assert (targetType != null);

      // The filter is converted first so the "@type" step can inspect the finished tree. That step
      // may append to an AND composite built here, which changes only this freshly built tree.
      Constraint constraint = toConstraint(riseQuery.getFilter(), targetType);
      // The check looks at the query's resource models, not at targetType; one clashing model
      // anywhere in the list is enough.
      if (shouldAddAtTypePropertyConstraint(riseQuery)) {
         return withAtTypePropertyConstraint(constraint, targetType);
      } else {
         return constraint;
      }
   }

   /* ********************************************************************** */
   /*                             PRIVATE                                    */
   /* ********************************************************************** */

   private Constraint toConstraint(Filter riseFilter, String targetType) {
      assert (targetType != null);

      // No filter means a bare type constraint, which matches every object of the target type.
      if (riseFilter == null) {
         return toTypeConstraint(targetType);
      }

      List<PropertyPredicate> inclusionPredicates = riseFilter.getCriteria();
      // Keys go into a set, so NOT_EQUAL k1 together with NOT_IN [k1, k2] excludes {k1, k2}, each
      // key once.
      Collection<Object> exclusionKeys = getKeysToExclude(inclusionPredicates);

      if (exclusionKeys.isEmpty()) {
         return toConstraint(
            targetType,
            inclusionPredicates,
            riseFilter.getOperator());
      }

      // Exclusion is expressed below as inclusion EXCEPT excluded, which only fits AND semantics,
      // so OR filters with key negations are refused before any conversion.
      if (riseFilter.getOperator().equals(LogicalOperator.OR)) {
         throw new UnsupportedOperationException("The usage of 'NOT_EQUALS' "
               + "and 'NOT_IN' comparison operators in union is not supported "
               + "yet.");
      }

      // Only "@modelKey" negations are removed; a NOT_EQUAL on any other property stays and
      // becomes a NOT_EQUALS property constraint.
      inclusionPredicates = removeExclusionKeyPredicates(inclusionPredicates);

      // When the exclusions were the whole filter, the inclusion side is the bare type constraint:
      // AND(@modelKey NOT_IN [a, b]) becomes EXCEPT(type, OR(identity a, identity b)).
      Constraint constraintForInclusion = inclusionPredicates.isEmpty()
         ? toTypeConstraint(targetType)
         : toConstraint(
            targetType,
            inclusionPredicates,
            riseFilter.getOperator());

      Constraint constraintForExclusion = toObjectIdentityConstraintsForModelKey(
         targetType,
         exclusionKeys);

      return QueryUtil.combineIntoSingleConstraint(
         new Constraint[] {
            constraintForInclusion,
            constraintForExclusion },
         Conjoiner.EXCEPT);
   }

   private List<PropertyPredicate> removeExclusionKeyPredicates(
      List<PropertyPredicate> predicates) {

      List<PropertyPredicate> inclusions = new ArrayList<>(predicates.size());
      for (PropertyPredicate predicate : predicates) {
         boolean isNegationOperator = predicate
            .getOperator()
            .equals(PropertyPredicate.ComparisonOperator.NOT_EQUAL)
            || predicate
               .getOperator()
               .equals(PropertyPredicate.ComparisonOperator.NOT_IN);

         if (predicate.getProperty().equals("@modelKey")
            && isNegationOperator) {
            continue;
         }

         inclusions.add(predicate);
      }

      return inclusions;
   }

   private Collection<Object> getKeysToExclude(
      List<PropertyPredicate> predicates) {

      // HashSet removes duplicate keys by equals and hashCode and gives no stable order, so the OR
      // of excluded identities has no fixed member order.
      Set<Object> keyExclusions = new HashSet<>();
      for (PropertyPredicate predicate : predicates) {
         if (!predicate.getProperty().equals("@modelKey")) {
            continue;
         }

         if (predicate.getOperator().equals(
            PropertyPredicate.ComparisonOperator.NOT_EQUAL)) {
            keyExclusions.add(predicate.getComparableValue());
         } else if (predicate.getOperator().equals(
            PropertyPredicate.ComparisonOperator.NOT_IN)) {
            keyExclusions.addAll((Collection<?>) predicate.getComparableValue());
         }

      }

      return keyExclusions;
   }

   /**
    * A single predicate is returned unwrapped. Otherwise each predicate becomes one nested member,
    * in list order, of a composite using the filter's conjoiner. An empty list gives a composite
    * with no members.
    */
   private Constraint toConstraint(
      String targetType,
      List<PropertyPredicate> riseCriterias,
      LogicalOperator riseOperator) {
      if (riseCriterias.size() == 1) {
         return toConstraint(targetType, riseCriterias.get(0));
      }

      CompositeConstraint constraint = new CompositeConstraint();
      constraint.targetType = targetType;
      constraint.conjoiner = toConjoiner(riseOperator);
      constraint.nestedConstraints = new Constraint[riseCriterias.size()];

      int i = 0;
      for (PropertyPredicate riseCriteria : riseCriterias) {
         Constraint nestedConstraint = toConstraint(targetType, riseCriteria);
         constraint.nestedConstraints[i++] = nestedConstraint;
      }

      return constraint;
   }

   private Constraint toConstraint(
      String targetType,
      PropertyPredicate riseCriteria) {
      return toConstraint(
         targetType,
         riseCriteria.getProperty(),
         riseCriteria.getOperator(),
         riseCriteria.getComparableValue(),
         riseCriteria.isIgnoreCase());
   }

   private Constraint toConstraint(
      String targetType,
      String riseProperty,
      PropertyPredicate.ComparisonOperator riseOperator,
      Object riseComparableValue,
      boolean isIgnoreCase) {

      assert (targetType != null);
      assert (riseProperty != null);
      assert (riseOperator != null);
      assert (riseComparableValue != null);

      // Check for 'modelKey'
      if ("@modelKey".equals(riseProperty)) {
         // Only EQUAL and IN are accepted here. NOT_EQUAL and NOT_IN keys are normally removed by
         // the exclusion path, but a NOT_IN with an empty collection adds no key, so it reaches
         // this call and throws.
         return toConstraintForModelKey(
            targetType,
            riseOperator,
            riseComparableValue);
      }

      // Check for '@type'
      if ("@type".equals(riseProperty)) {
         // The "@type" equality added by withAtTypePropertyConstraint is built directly as a
         // PropertyConstraint, so it does not pass through this check.
         throw new UnsupportedOperationException("Cannot filter by non-filterable property: "
            + "@type");
      }

      // Check for foreign key
      if (isForeignKeyValue(riseComparableValue)) {
         return toConstraintForForeignKey(
            targetType,
            riseProperty,
            riseOperator,
            riseComparableValue);
      }

      // The comparable value is cast to String; a value of any other type throws
      // ClassCastException.
      if (PropertyPredicate.ComparisonOperator.LIKE.equals(riseOperator)) {
         return toConstraintForOperatorLike(
            targetType,
            riseProperty,
            riseComparableValue,
            isIgnoreCase);
      }

      if (PropertyPredicate.ComparisonOperator.UNSET.equals(riseOperator)) {
         return toConstraintForOperatorUnset(
            targetType, riseProperty, riseComparableValue);
      }

      // Default
      return toPropertyConstraints(
         targetType,
         riseProperty,
         riseOperator,
         riseComparableValue);
   }

   private Constraint toConstraintForOperatorLike(
      String targetType,
      String riseProperty,
      Object riseComparableValue,
      boolean isIgnoreCase) {

      // The LIKE template is analyzed and translated into a single
      // string-matching comparator with the plain search text.
      OperatorLikeEvaluator.StringMatchingInfo matchingInfo =
         OperatorLikeEvaluator.analyzeTemplate((String) riseComparableValue);

      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = targetType;
      constraint.propertyName = toViseProperty(riseProperty);
      // Contains, StartsWith, EndsWith and Exact map to VISE comparators in
      // toComparator(StringMatchingMode); any other mode throws IllegalStateException.
      constraint.comparator = toComparator(matchingInfo.getMode());
      constraint.comparableValue = matchingInfo.getSearchText();

      return constraint;
   }

   private Constraint toConstraintForOperatorUnset(
      String targetType,
      String riseProperty,
      Object riseComparableValue) {
      // UNSET is expressed as EQUALS/NOT_EQUALS against "NULL"
      Boolean unset = (Boolean) riseComparableValue;
      PropertyConstraint constraint = new PropertyConstraint();
      constraint.targetType = targetType;
      constraint.propertyName = toViseProperty(riseProperty);
      // A value of true selects EQUALS against the string "NULL", and false selects NOT_EQUALS
      // against it.
      constraint.comparator = unset ? Comparator.EQUALS : Comparator.NOT_EQUALS;
      constraint.comparableValue = "NULL";
      return constraint;
   }

   private Constraint toConstraintForModelKey(
      String targetType,
      PropertyPredicate.ComparisonOperator riseOperator,
      Object riseComparableValue) {

      if (PropertyPredicate.ComparisonOperator.EQUAL.equals(riseOperator)
         || PropertyPredicate.ComparisonOperator.IN.equals(riseOperator)) {

         return toObjectIdentityConstraintsForModelKey(
            targetType,
            riseComparableValue);
      } else {
         throw new IllegalArgumentException("Invalid comparison operator for "
            + "model key: " + riseOperator);
      }
   }

   /**
    * A non-collection value gives one identity constraint, and a one-element collection is
    * unwrapped to the same. Larger collections become an OR of identities tagged with targetType,
    * and an empty collection gives an OR composite with no members.
    */
   private Constraint toObjectIdentityConstraintsForModelKey(
      String targetType,
      Object riseComparableValue) {

      if (!(riseComparableValue instanceof Collection<?>)) {
         return toObjectIdentityConstraintForModelKey(
            targetType,
            riseComparableValue);
      }

      Collection<?> values = (Collection<?>) riseComparableValue;
      if (values.size() == 1) {
         return toObjectIdentityConstraintForModelKey(
            targetType,
            values.iterator().next());
      }

      CompositeConstraint compositeConstraint = new CompositeConstraint();
      compositeConstraint.targetType = targetType;
      compositeConstraint.conjoiner = Conjoiner.OR;

      compositeConstraint.nestedConstraints = new Constraint[values.size()];
      int i = 0;
      for (Object value : values) {
         compositeConstraint.nestedConstraints[i++] =
            toObjectIdentityConstraintForModelKey(targetType, value);
      }

      return compositeConstraint;
   }

   private Constraint toObjectIdentityConstraintForModelKey(
      String targetType,
      Object value) {
      // The identity constraint carries only the key as its target; targetType is not set on it.
      ObjectIdentityConstraint identityConstraint =
         new ObjectIdentityConstraint();
      identityConstraint.target = value;

      return identityConstraint;
   }

   /**
    * A foreign-key predicate becomes a relational constraint on targetType, whose relation, named
    * and oriented by the converter, leads to an object with one of the given identities.
    */
   private Constraint toConstraintForForeignKey(
      String targetType,
      String riseProperty,
      PropertyPredicate.ComparisonOperator riseOperator,
      Object riseComparableValue) {

      if (PropertyPredicate.ComparisonOperator.EQUAL.equals(riseOperator)
         || PropertyPredicate.ComparisonOperator.IN.equals(riseOperator)) {

         RelationalConstraint relationalConstraint =
            new RelationalConstraint();
         relationalConstraint.targetType = targetType;
         relationalConstraint.relation = _propertyConverter
            .toViseRelation(riseProperty);
         relationalConstraint.hasInverseRelation =
            _propertyConverter.isInverseRelation(riseProperty);
         // The identity constraints for the related side, including any OR composite, carry no
         // target type.
         relationalConstraint.constraintOnRelatedObject =
            toObjectIdentityConstraints(riseComparableValue);

         return relationalConstraint;
      } else {
         throw new IllegalArgumentException("Invalid comparison operator for"
            + " foreign key: " + riseOperator);
      }
   }

   /**
    * Decides from the first element only, so a collection is classed by its first member. An empty
    * collection fails the assertion; with assertions disabled, next() throws
    * NoSuchElementException.
    */
   private boolean isForeignKeyValue(Object obj) {
      // "Object" can either be a single value or a collection of values
      if (obj instanceof Collection<?>) {
         Collection<?> values = (Collection<?>) obj;
         assert (!values.isEmpty());
         return isForeignKeyValue(values.iterator().next());
      }

      if (obj instanceof ManagedObjectReference) {
         return true;
      }

      // vAPI URIs are always keys; other URIs count as keys only when the reference service
      // reports a resource type for them.
      if (obj instanceof URI) {
         URI uri = (URI) obj;
         if (VapiUriSchemeUtil.isVapiUri(uri)) {
            return true;
         }
         // Other URIs are keys if they resolve to a known resource type
         return _referenceService.getResourceObjectType(uri) != null;
      }

      // Strings, numbers and booleans are classed as plain values without asking the reference
      // service.
      if (obj instanceof String) {
         return false;
      }

      if (obj instanceof Number) {
         return false;
      }

      if (obj instanceof Boolean) {
         return false;
      }

      // Any other object is a key if it resolves to a known resource type
      return _referenceService.getResourceObjectType(obj) != null;
   }

   /**
    * IN is expanded into an OR of EQUAL constraints: name IN [a, b, c] becomes OR(name EQUALS a,
    * name EQUALS b, name EQUALS c), and a one-element IN becomes a single EQUALS. Every other
    * operator maps directly.
    */
   private Constraint toPropertyConstraints(
      String targetType,
      String riseProperty,
      PropertyPredicate.ComparisonOperator riseOperator,
      Object riseComparableValue) {

      if (!PropertyPredicate.ComparisonOperator.IN.equals(riseOperator)) {
         return toPropertyConstraint(
            targetType,
            riseProperty,
            riseOperator,
            riseComparableValue);
      }

      // The IN value is cast to Collection without a check; an empty collection yields an OR
      // composite with no members.
      Collection<?> values = (Collection<?>) riseComparableValue;
      if (values.size() == 1) {
         return toPropertyConstraint(
            targetType,
            riseProperty,
            PropertyPredicate.ComparisonOperator.EQUAL,
            values.iterator().next());
      }

      CompositeConstraint compositeConstraint = new CompositeConstraint();
      compositeConstraint.targetType = targetType;
      compositeConstraint.conjoiner = Conjoiner.OR;

      compositeConstraint.nestedConstraints = new Constraint[values.size()];
      int i = 0;
      for (Object value : values) {
         compositeConstraint.nestedConstraints[i++] = toPropertyConstraint(
            targetType,
            riseProperty,
            PropertyPredicate.ComparisonOperator.EQUAL,
            value);
      }

      return compositeConstraint;
   }

   /**
    * Mirrors toObjectIdentityConstraintsForModelKey for the related side of a relation: one value
    * or a one-element collection gives a single identity, and more values give an OR composite.
    */
   private Constraint toObjectIdentityConstraints(Object riseComparableValue) {
      if (!(riseComparableValue instanceof Collection<?>)) {
         return toObjectIdentityConstaint(riseComparableValue);
      }

      Collection<?> values = (Collection<?>) riseComparableValue;
      if (values.size() == 1) {
         return toObjectIdentityConstaint(values.iterator().next());
      }

      CompositeConstraint compositeConstraint = new CompositeConstraint();
      compositeConstraint.conjoiner = Conjoiner.OR;
      compositeConstraint.nestedConstraints = new Constraint[values.size()];

      int i = 0;
      for (Object value : values) {
         compositeConstraint.nestedConstraints[i++] =
            toObjectIdentityConstaint(value);
      }

      return compositeConstraint;
   }

   private Constraint toObjectIdentityConstaint(Object value) {
      ObjectIdentityConstraint identityConstraint =
         new ObjectIdentityConstraint();
      identityConstraint.target = value;

      return identityConstraint;
   }

   private Constraint toPropertyConstraint(
      String targetType,
      String riseProperty,
      PropertyPredicate.ComparisonOperator riseOperator,
      Object riseComparableValue) {

      PropertyConstraint propertyConstraint = new PropertyConstraint();
      propertyConstraint.targetType = targetType;
      propertyConstraint.propertyName = toViseProperty(riseProperty);
      propertyConstraint.comparator = toComparator(riseOperator);
      // The value is passed through unchanged; only the operator and the property name are
      // translated.
      propertyConstraint.comparableValue = riseComparableValue;
      return propertyConstraint;
   }

   /**
    * A bare Constraint with only a target type; withAtTypePropertyConstraint recognizes it by its
    * exact class and replaces it.
    */
   private static Constraint toTypeConstraint(String targetType) {
      Constraint typeConstraint = new Constraint();
      typeConstraint.targetType = targetType;
      return typeConstraint;
   }

   /**
    * IN, LIKE and UNSET are converted before they reach this switch. Any operator not listed, such
    * as NOT_IN on an ordinary property, throws IllegalStateException.
    */
   private static Comparator toComparator(
      PropertyPredicate.ComparisonOperator riseOperator) {

      switch (riseOperator) {
         case EQUAL:
            return Comparator.EQUALS;

         case GREATER:
            return Comparator.GREATER;

         case GREATER_OR_EQUAL:
            return Comparator.GREATER_OR_EQUALS;

         case LESS:
            return Comparator.SMALLER;

         case LESS_OR_EQUAL:
            return Comparator.SMALLER_OR_EQUALS;

         case NOT_EQUAL:
            return Comparator.NOT_EQUALS;

         default:
            throw new IllegalStateException("Unsupported comparison operator: " +
               riseOperator);
      }
   }

   private static Comparator toComparator(
      OperatorLikeEvaluator.StringMatchingMode matchingMode) {

      switch (matchingMode) {
         case Contains:
            return Comparator.CONTAINS;

         case EndsWith:
            return Comparator.ENDS_WITH;

         case Exact:
            return Comparator.EQUALS;

         case StartsWith:
            return Comparator.STARTS_WITH;

         default:
            throw new IllegalStateException("Unsupported string matching mode: "
               + matchingMode);
      }
   }

   private static Conjoiner toConjoiner(LogicalOperator riseOperator) {
      switch (riseOperator) {
         case AND:
            return Conjoiner.AND;

         case OR:
            return Conjoiner.OR;

         default:
            throw new IllegalStateException("Uknown logical operator: " +
               riseOperator);
      }
   }

   private String toViseProperty(String riseProperty) {
      return _propertyConverter.toViseProperty(riseProperty);
   }

   /**
    * True as soon as one resource model of the query is in the clashing set; an empty model list
    * gives false.
    */
   private static boolean shouldAddAtTypePropertyConstraint(Query query) {
      assert (query != null);

      for (String resourceModel : query.getResourceModels()) {
         if (DS2_MODELS_CLASH_WITH_DS1_AGGREGATED_TYPES.contains(resourceModel)) {
            return true;
         }
      }

      return false;
   }

   private static Constraint withAtTypePropertyConstraint(
      Constraint constraint,
      String targetType) {

      assert (constraint != null);
      assert (targetType != null);

      // Create '@type' constraint.
      PropertyConstraint atTypeConstraint = new PropertyConstraint();
      atTypeConstraint.targetType = targetType;
      atTypeConstraint.comparator = Comparator.EQUALS;
      atTypeConstraint.propertyName = "@type";
      atTypeConstraint.comparableValue = targetType;

      // The exact-class test singles out the bare type constraint; subclasses such as
      // PropertyConstraint fail it and fall through.
      if (constraint.getClass() == Constraint.class) {
         // The constraint is a plain type constraint.
         // We can safely replace it with the '@type' constraint.
         return atTypeConstraint;

      } else if (constraint instanceof CompositeConstraint) {
         CompositeConstraint composite = (CompositeConstraint) constraint;

         // Appending to an AND composite narrows it in place and returns the same object. An OR
         // composite is left alone, because an extra OR member would widen the match instead of
         // narrowing it.
         if (Conjoiner.AND.equals(composite.conjoiner)) {
            // Just append the '@type' to the end of the list.
            composite.nestedConstraints = append(
               composite.nestedConstraints,
               atTypeConstraint);

            return composite;
         }
      }

      // Create new 'CompositeConstraint' with 'AND' operator
      // and add the constraint and the '@type' constraint as members.
      CompositeConstraint compositeConstraint = new CompositeConstraint();
      // Anything else is wrapped, for example OR(a, b) or a single PropertyConstraint: OR(a, b)
      // becomes AND(OR(a, b), @type EQUALS targetType).
      compositeConstraint.targetType = targetType;
      compositeConstraint.conjoiner = Conjoiner.AND;
      compositeConstraint.nestedConstraints = new Constraint[] {
         constraint,
         atTypeConstraint
      };

      return compositeConstraint;
   }

   /**
    * Returns a new array one element longer than arr, with constraint last; arr itself is left
    * unchanged.
    */
   private static Constraint[] append(Constraint[] arr, Constraint constraint) {
      assert (arr != null);
      assert (constraint != null);

      Constraint[] result = Arrays.copyOf(arr, arr.length + 1);
      result[result.length - 1] = constraint;

      return result;
   }
}
