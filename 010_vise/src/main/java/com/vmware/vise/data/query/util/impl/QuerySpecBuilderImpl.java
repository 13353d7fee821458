/*
 * Builds data-query specs and constraints, using the object reference service to resolve each
 * object reference to its resource type name, and also reads existing specs and constraints back.
 * The buildQuerySpec overloads all end in the constraint-plus-type-set version, which emits one
 * PropertySpec per target type, or a single untyped one when the type set is null.
 * getQueryProperties depends on getConstraintTargetTypes to decide which types receive the names
 * of untyped property specs. validateQueryConstraint and getConstraintTargetTypes walk composite
 * and relational constraints recursively. The only instance state is the reference service given
 * at construction.
 */
package com.vmware.vise.data.query.util.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.QuerySpecBuilder;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QuerySpecBuilderImpl implements QuerySpecBuilder {
    private static final Logger _logger = LoggerFactory
            .getLogger(QuerySpecBuilderImpl.class);

    /**
     * Shared empty array that getConstraintTargetTypes substitutes for a null nested-constraint
     * array, so such a composite is iterated as having no children.
     */
    public static final Constraint[] EMPTY_CONSTRAINTS = new Constraint[0];
    public static final ResultSet[] EMPTYSET = new ResultSet[0];

    /**
     * Resolves object references to type names for every path that builds identity constraints,
     * typed property specs or target type sets.
     */
    private final ObjectReferenceService _objectReferenceService;

    public QuerySpecBuilderImpl(ObjectReferenceService objectReferenceService) {
        // The service is checked by ValidationUtil.paramsNotNull before it is stored, because
        // nearly every method dereferences it.
        ValidationUtil
                .paramsNotNull(new Object[] { objectReferenceService });
        _objectReferenceService = objectReferenceService;
    }

    @Override
    public QuerySpec buildQuerySpec(Object targetObjectRef,
            String[] propertiesToReturn) {
        // Only the target is set on this identity constraint, not its targetType; the resolved
        // type goes into the set, so the resulting property spec is still typed.
        ObjectIdentityConstraint objectConstraint = new ObjectIdentityConstraint();
        objectConstraint.target = targetObjectRef;
        String targetType = _objectReferenceService
                .getResourceObjectType(targetObjectRef);
        Set<String> targetTypes = new HashSet<String>();
        targetTypes.add(targetType);
        return buildQuerySpec(objectConstraint, propertiesToReturn, targetTypes);
    }

    @Override
    public QuerySpec buildQuerySpec(Object[] targetObjectRefs,
            String[] propertyNames) {
        // A one-element array goes to the single-reference overload, so no composite wrapper is
        // built. An empty array gives an OR composite with no children and an empty, non-null type
        // set, so the spec ends up with zero property specs. A null array throws
        // NullPointerException here.
        if (targetObjectRefs.length == 1) {
            return buildQuerySpec(targetObjectRefs[0], propertyNames);
        }
        // Else return a query spec with multiple object constraints
        CompositeConstraint compositeConstraint = new CompositeConstraint();
        compositeConstraint.conjoiner = Conjoiner.OR;

        // Example: references of types A, A and B give three identity children but the type set
        // {A, B}, so the spec carries two PropertySpecs with the same property names.
        Constraint[] childConstraints = new Constraint[targetObjectRefs.length];
        String targetType = null;
        Set<String> targetTypes = new HashSet<String>();
        for (int i = 0; i < targetObjectRefs.length; i++) {
            ObjectIdentityConstraint objectConstraint = new ObjectIdentityConstraint();
            objectConstraint.target = targetObjectRefs[i];
            childConstraints[i] = objectConstraint;
            targetType = _objectReferenceService
                    .getResourceObjectType(objectConstraint.target);
            targetTypes.add(targetType);
        }
        compositeConstraint.nestedConstraints = childConstraints;

        return buildQuerySpec(compositeConstraint, propertyNames, targetTypes);
    }

    @Override
    public QuerySpec buildQuerySpec(Constraint constraint,
            String[] propertyNames) {

        // A constraint without a targetType gives a null set, which makes the delegate emit one
        // untyped property spec rather than none.
        Set<String> targetTypes = constraint.targetType == null ? null
                : Collections.singleton(constraint.targetType);

        return buildQuerySpec(constraint, propertyNames, targetTypes);
    }

    @Override
    public QuerySpec buildQuerySpec(Constraint constraint,
            String[] propertyNames, Set<String> targetTypes) {
        QuerySpec querySpec = new QuerySpec();
        ResourceSpec resourceSpec = new ResourceSpec();
        resourceSpec.constraint = constraint;
        List<PropertySpec> propSpecs = new ArrayList<PropertySpec>();
        // A null set and an empty set differ here: null yields one untyped spec, while empty
        // yields no specs at all.
        if (targetTypes != null) {
            for (String targetType : targetTypes) {
                propSpecs.add(createPropertySpec(propertyNames, targetType));
            }
        } else {
            propSpecs.add(createPropertySpec(propertyNames, null));
        }
        // The order of the specs follows the iteration order of the given set, which is unordered
        // for a HashSet.
        resourceSpec.propertySpecs = propSpecs.toArray(new PropertySpec[0]);
        querySpec.resourceSpec = resourceSpec;
        return querySpec;
    }

    @Override
    public PropertySpec createPropertySpec(String[] propertyNames,
            String targetType) {
        PropertySpec propSpec = new PropertySpec();
        propSpec.type = targetType;
        propSpec.propertyNames = propertyNames;
        return propSpec;
    }

    @Override
    public ResourceSpec createEmptyResourceSpec() {
        // The result has one untyped property spec with an empty names array and no constraint,
        // which the caller is left to set.
        final PropertySpec propSpec = new PropertySpec();
        propSpec.propertyNames = new String[0];
        final ResourceSpec resSpec = new ResourceSpec();
        resSpec.propertySpecs = new PropertySpec[] { propSpec };
        return resSpec;
    }

    @Override
    public boolean areEquivalent(QuerySpec querySpec1, QuerySpec querySpec2) {
        // The identity check also covers both specs being null, which counts as equivalent.
        if (querySpec1 == querySpec2) {
            return true;
        } else if (querySpec1 == null || querySpec2 == null) {
            return false;
        }
        // All three parts are compared through ObjectUtil.objectsEqual, so equivalence depends on
        // how those spec types define equality.
        return ObjectUtil.objectsEqual(querySpec1.resourceSpec,
                querySpec2.resourceSpec)
                && ObjectUtil.objectsEqual(querySpec1.resultSpec,
                        querySpec2.resultSpec)
                && ObjectUtil.objectsEqual(querySpec1.options,
                        querySpec2.options);
    }

    @Override
    public Map<String, Set<String>> getQueryProperties(QuerySpec querySpec,
            boolean allowMultipleTargetTypes) {
        if (querySpec == null || querySpec.resourceSpec == null
                || ArrayUtil.isNullOrEmpty(querySpec.resourceSpec.propertySpecs)) {
            // A new mutable map is returned on each empty or invalid input, so callers may add to
            // it.
            return new HashMap<String, Set<String>>();
        }
        final ResourceSpec resSpec = querySpec.resourceSpec;
        // Every path of getConstraintTargetTypes returns a newly built set, so adding the wildcard
        // below changes only this local copy.
        final Set<String> queryTargetTypes = getConstraintTargetTypes(
                resSpec.constraint, allowMultipleTargetTypes);
        final PropertySpec[] propSpecs = resSpec.propertySpecs;

        // If no target types in query, file properties under the wildcard type
        if (queryTargetTypes.isEmpty()) {
            queryTargetTypes.add("*");
        }
        final Map<String, Set<String>> properties =
                new HashMap<String, Set<String>>();
        // Example: with query types {A, B}, a spec with no type and names [x, y.@formatted] files
        // {x, y} under both A and B, while a spec typed C files its names under C only. Relational
        // specs and specs without names are skipped.
        for (PropertySpec propSpec : propSpecs) {
            if (isValidNonRelational(propSpec)) {
                if (StringUtil.isNullOrEmpty(propSpec.type)
                        || "*".equals(propSpec.type)) {
                    for (String type : queryTargetTypes) {
                        addQueryProperties(properties, type, propSpec.propertyNames);
                    }
                } else {
                    addQueryProperties(properties, propSpec.type,
                            propSpec.propertyNames);
                }
            }
        }
        return properties;
    }

    private void addQueryProperties(Map<String, Set<String>> types, String targetType,
            String[] properties) {
        // Nested properties may carry a .@formatted suffix (e.g.
        // summary.runtime.connectionState.@formatted); the suffix is
        // stripped so only the property name is kept.
        Set<String> queryProps = types.get(targetType);
        // Entries are created lazily, and because values are sets, names repeated across specs for
        // the same type are stored once.
        if (queryProps == null) {
            queryProps = new HashSet<String>();
            types.put(targetType, queryProps);
        }
        for (String property : properties) {
            queryProps.add(Utils.stripIfEndsWith(property, ".@formatted"));
        }
    }

    private boolean isValidNonRelational(PropertySpec spec) {
        // skip relational property specs
        return spec != null && StringUtil.isNullOrEmpty(spec.relation)
                && !ArrayUtil.isNullOrEmpty(spec.propertyNames);
    }

    @Override
    public RelationalConstraint createRelationalConstraint(String relation,
            Constraint targetConstraint, Boolean hasInverseRelation,
            String targetType) {
        RelationalConstraint relationalConstraint
                = new RelationalConstraint();
        relationalConstraint.relation = relation;
        relationalConstraint.hasInverseRelation = hasInverseRelation;
        relationalConstraint.constraintOnRelatedObject = targetConstraint;
        relationalConstraint.targetType = targetType;
        return relationalConstraint;
    }

    @Override
    public Constraint createConstraintForRelationship(Object parentObject,
            String relationName, String targetType) {
        // hasInverseRelation is always true here, so getConstraintTargetTypes reports no target
        // types for the constraint this returns.
        return createRelationalConstraint(relationName,
                createObjectIdentityConstraint(parentObject), true, targetType);
    }

    @Override
    public PropertyConstraint createPropertyConstraint(String targetType, String propertyName,
            Comparator comparator, Object rightOperand) {
        PropertyConstraint constraint = new PropertyConstraint();
        constraint.targetType = targetType;
        constraint.propertyName = propertyName;
        constraint.comparator = comparator;
        constraint.comparableValue = rightOperand;
        return constraint;
    }

    @Override
    public Constraint combineIntoSingleConstraint(Constraint[] constraints,
            Conjoiner conjoiner) {
        // Null or empty input gives null rather than an empty composite, and a single constraint
        // is returned unwrapped.
        if (ArrayUtil.isNullOrEmpty(constraints)) {
            return null;
        }
        if (constraints.length == 1) {
            return constraints[0];
        }
        return createCompositeConstraint(constraints, conjoiner);
    }

    @Override
    public Constraint combineIntoSingleConstraint(Object[] targetObjectRefs,
            Conjoiner conjoiner) {
        if (ArrayUtil.isNullOrEmpty(targetObjectRefs)) {
            return null;
        }

        // Unlike the buildQuerySpec overloads, each identity constraint here also gets its
        // resolved targetType, which lets createCompositeConstraint derive a common type.
        final Constraint[] constraints = new Constraint[targetObjectRefs.length];
        for (int i = 0; i < targetObjectRefs.length; i++) {
            final ObjectIdentityConstraint identityConstraint = new ObjectIdentityConstraint();
            identityConstraint.target = targetObjectRefs[i];
            identityConstraint.targetType = _objectReferenceService
                    .getResourceObjectType(targetObjectRefs[i]);
            constraints[i] = identityConstraint;
        }

        // If given just one object, then return the simple identity
        // constraint
        if (targetObjectRefs.length == 1) {
            return constraints[0];
        }

        return createCompositeConstraint(constraints, conjoiner);
    }

    @Override
    public CompositeConstraint createCompositeConstraint(
            Constraint[] constraints, Conjoiner conjoiner) {
        // The composite is typed only when all children share one type. For example, A and A give
        // A; A and B give null; A and an untyped child give the set {A, null} of size two, so
        // null.
        Set<String> targetTypeSet =
               new HashSet<String>(constraints.length);
        for (Constraint constraint : constraints) {
            targetTypeSet.add(constraint.targetType);
        }
        String targetType = targetTypeSet.size() == 1 ?
                targetTypeSet.iterator().next() : null;

        CompositeConstraint compositeConstraint
                = new CompositeConstraint();
        compositeConstraint.targetType = targetType;
        compositeConstraint.nestedConstraints = constraints;
        compositeConstraint.conjoiner = conjoiner;
        return compositeConstraint;
    }

    @Override
    public ObjectIdentityConstraint createObjectIdentityConstraint(Object object) {
        ObjectIdentityConstraint objectIdentityConstraint
                = new ObjectIdentityConstraint();
        objectIdentityConstraint.target = object;
        // The type is resolved eagerly, at creation time, from the reference service.
        objectIdentityConstraint.targetType
                = _objectReferenceService.getResourceObjectType(object);
        return objectIdentityConstraint;
    }

    @Override
    public boolean validateQueryConstraint(Constraint constraint) {
        // Validation logs a warning and returns false at the first problem found. Subclasses not
        // tested below are accepted as valid without checks.
        if (constraint == null) {
            _logger.warn("Invalid constraint: constraint is null");
            return false;
        }
        boolean isValid = true;
        if (constraint instanceof ObjectIdentityConstraint) {
            isValid = ((ObjectIdentityConstraint)constraint).target != null;
            if (!isValid) {
                _logger.warn("Invalid constraint: constraint target is null");
            }
        } else if (constraint instanceof RelationalConstraint) {
            RelationalConstraint relationalConstraint =
                    (RelationalConstraint) constraint;
            if (StringUtil.isNullOrEmpty(relationalConstraint.relation)) {
                isValid = false;
                _logger.warn("Invalid constraint: relational constraint's relation is null");
            } else {
                // A relational constraint is valid only if its relation is non-empty and the
                // constraint on the related object is itself valid; a null related constraint
                // fails at the null check.
                isValid = validateQueryConstraint(relationalConstraint.constraintOnRelatedObject);
            }
        } else if (constraint instanceof CompositeConstraint) {
            CompositeConstraint compostiteConstraint =
                    (CompositeConstraint) constraint;
            if (compostiteConstraint.nestedConstraints == null) {
                isValid = false;
                _logger.warn("Invalid composite constraint: nested constraints are null");
            } else if (compostiteConstraint.nestedConstraints.length == 0) {
                isValid = false;
                _logger.warn("Invalid composite constraint: nested constraints are empty");
            } else if (compostiteConstraint.conjoiner == null) {
                isValid = false;
                _logger.warn("Invalid composite constraint: conjoiner is null");
            } else {
                // Children are validated in order and the loop stops at the first invalid one. For
                // example, [valid, null, valid] returns false after warning once about the null
                // child.
                for (Constraint nestedConstraint : compostiteConstraint.nestedConstraints) {
                    isValid = validateQueryConstraint(nestedConstraint);
                    if (!isValid) {
                        break;
                    }
                }
            }
        } else if (constraint instanceof PropertyConstraint) {
            isValid = (((PropertyConstraint) constraint).comparator != null);
            if (!isValid) {
                _logger.warn("Invalid constraint: property constraint comparator is null");
            }
        }
        return isValid;
    }

    @Override
    public Set<String> getConstraintTargetTypes(Constraint constraint, boolean allowMultipleTypes) {
        // A null constraint or an inverse relational constraint has no target types
        if (constraint == null || (constraint instanceof RelationalConstraint
                && ((RelationalConstraint)constraint).hasInverseRelation)) {
            return new HashSet<String>();
        }

        // If CompositeConstraint, collect target types from nested constraints
        String targetType = constraint.targetType;
        if (constraint instanceof ObjectIdentityConstraint) {
            Object target = ((ObjectIdentityConstraint)constraint).target;
            // For identity constraints, the stored targetType is replaced by a fresh lookup of the
            // target's type.
            targetType = _objectReferenceService.getResourceObjectType(target);
        } else if (constraint instanceof CompositeConstraint) {
            Constraint[] nestedConstraints =
                    ((CompositeConstraint)constraint).nestedConstraints;
            nestedConstraints = nestedConstraints == null
                        ? EMPTY_CONSTRAINTS : nestedConstraints;

            // Recurse
            Set<String> targetTypes = new HashSet<String>();
            for (Constraint nested : nestedConstraints) {
                Set<String> childTypes = getConstraintTargetTypes(
                        nested, allowMultipleTypes);
                // Children with no types, such as inverse relational ones, contribute nothing
                // rather than clearing the set.
                if (!childTypes.isEmpty()) {
                    targetTypes.addAll(childTypes);
                }
            }

            // We must have found at least one target type to return it
            if (!targetTypes.isEmpty()) {
                // Example: children of types A and B return {A, B} when multiple types are
                // allowed. Otherwise the set has two entries, so targetType stays the composite's
                // own field, which createCompositeConstraint sets to null for mixed types, giving
                // an empty set.
                if (allowMultipleTypes) {
                    return targetTypes;
                } else if (targetTypes.size() == 1) {
                    targetType = targetTypes.iterator().next();
                }
            }
        }

        // A null or empty type gives an empty set; otherwise a mutable one-element set is
        // returned, which callers such as getQueryProperties may extend.
        return StringUtil.isNullOrEmpty(targetType) ?
                new HashSet<String>() : new HashSet<String>(
                        Arrays.asList(targetType));
    }

    @Override
    public String getConstraintTargetType(Constraint constraint) {
        // Multiple types are disallowed here, so a composite mixing types reports its own
        // targetType, and null is returned unless exactly one type results.
        Set<String> targetTypes = getConstraintTargetTypes(constraint, false);
        return targetTypes != null && targetTypes.size() == 1 ?
                targetTypes.iterator().next(): null;
    }
}
