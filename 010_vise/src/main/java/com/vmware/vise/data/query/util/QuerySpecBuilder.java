package com.vmware.vise.data.query.util;

import java.util.Map;
import java.util.Set;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RelationalConstraint;

/**
 * Builds query specs and constraints.
 */
public interface QuerySpecBuilder {
   QuerySpec buildQuerySpec(Object targetObjectRef, String[] propertiesToReturn);

   QuerySpec buildQuerySpec(Object[] targetObjectRefs, String[] propertyNames);

   QuerySpec buildQuerySpec(Constraint constraint, String[] propertyNames);

   QuerySpec buildQuerySpec(Constraint constraint, String[] propertyNames,
         Set<String> targetTypes);

   PropertySpec createPropertySpec(String[] propertyNames, String targetType);

   ResourceSpec createEmptyResourceSpec();

   /** Whether the two specs ask for the same thing. */
   boolean areEquivalent(QuerySpec querySpec1, QuerySpec querySpec2);

   /** The requested properties of the query by type ("*" when it has no target type). */
   Map<String, Set<String>> getQueryProperties(QuerySpec querySpec,
         boolean allowMultipleTargetTypes);

   RelationalConstraint createRelationalConstraint(String relation,
         Constraint targetConstraint, Boolean hasInverseRelation, String targetType);

   Constraint createConstraintForRelationship(Object parentObject, String relationName,
         String targetType);

   PropertyConstraint createPropertyConstraint(String targetType, String propertyName,
         Comparator comparator, Object rightOperand);

   Constraint combineIntoSingleConstraint(Constraint[] constraints, Conjoiner conjoiner);

   Constraint combineIntoSingleConstraint(Object[] targetObjectRefs, Conjoiner conjoiner);

   CompositeConstraint createCompositeConstraint(Constraint[] constraints, Conjoiner conjoiner);

   ObjectIdentityConstraint createObjectIdentityConstraint(Object object);

   /** Whether the constraint is well formed. */
   boolean validateQueryConstraint(Constraint constraint);

   Set<String> getConstraintTargetTypes(Constraint constraint, boolean allowMultipleTypes);

   String getConstraintTargetType(Constraint constraint);
}
