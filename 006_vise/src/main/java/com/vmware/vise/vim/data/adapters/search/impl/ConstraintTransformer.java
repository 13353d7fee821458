/*
 * Converts query-API constraints into search-API constraints by walking the constraint tree
 * recursively. getSearchConstraint validates the root and hands it to getSpecificConstraint, which
 * dispatches on the concrete class and recurses into the nested constraints of relational and
 * composite ones. The injected ConstraintFactory creates every output object.
 * ObjectReferenceService is consulted only when a target type must be derived from an object
 * reference. Comparisons on the @type property get the default namespace added when the value has
 * none.
 */
package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.RelationalConstraint;
import com.vmware.vise.search.ConstraintConjoiner;
import com.vmware.vise.search.ConstraintFactory;
import com.vmware.vise.search.RelationSpec;
import com.vmware.vise.search.SimplePropertyConstraint;
import com.vmware.vise.search.impl.NamespaceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public class ConstraintTransformer {

   private final ConstraintFactory _constraintFactory;
   private final ObjectReferenceService _objRefSvc;

   private static final String AT_TYPE_PROP = "@type";
   private static final String DEFAULT_IS_NAMESPACE = "urn:" + NamespaceUtils.DEFAULT_NAMESPACE;

   /**
    * Both collaborators are required; Validate.notNull throws IllegalArgumentException naming the
    * missing one.
    */
   public ConstraintTransformer(final ConstraintFactory constraintFactory,
                                final ObjectReferenceService objRefSvc) {
      Validate.notNull(constraintFactory, "constraintFactory");
      Validate.notNull(objRefSvc, "objRefSvc");
      _constraintFactory = constraintFactory;
      _objRefSvc = objRefSvc;
   }

   /**
    * Returns one search constraint per input, in the same order; the first invalid constraint
    * throws, and no partial list is returned.
    */
   public List<com.vmware.vise.search.Constraint> getSearchConstraints(
      List<Constraint> queryConstraints) {
      List<com.vmware.vise.search.Constraint> constraints =
              new ArrayList<com.vmware.vise.search.Constraint>(queryConstraints.size());
      for (Constraint queryConstraint : queryConstraints) {
         constraints.add(getSearchConstraint(queryConstraint));
      }
      return constraints;
   }

   /**
    * This is the only call to QueryUtil.validateQueryConstraint in this class; nested constraints
    * reached by recursion are converted without calling it again.
    */
   public com.vmware.vise.search.Constraint getSearchConstraint(final Constraint queryConstraint) {
      if (!QueryUtil.validateQueryConstraint(queryConstraint)) {
         throw new IllegalArgumentException(
              com.vmware.vise.data.query.impl.Utils.getLocalizedString("error.invalidConstraint"));
      }
      return getSpecificConstraint(queryConstraint);
   }

   /**
    * Create a constraint from a query Constraint with specific type information
    *
    * @param queryConstraint the constraint coming from the query
    * @return a Constraint derived from a search.Constraint
    */
   private com.vmware.vise.search.Constraint getSpecificConstraint(
           final Constraint queryConstraint) {

      // The first matching class wins; a constraint of any other class becomes a generic
      // constraint built from its targetType alone.
      if (ObjectIdentityConstraint.class.isInstance(queryConstraint)) {
         return getObjectIdentityConstraint((ObjectIdentityConstraint) queryConstraint);
      } else if (RelationalConstraint.class.isInstance(queryConstraint)) {
         return getRelationalConstraint((RelationalConstraint) queryConstraint);
      } else if (PropertyConstraint.class.isInstance(queryConstraint)) {
         return getPropertyConstraint((PropertyConstraint) queryConstraint);
      } else if (CompositeConstraint.class.isInstance(queryConstraint)) {
         return getCompositeConstraint((CompositeConstraint) queryConstraint);
      } else {
         return _constraintFactory.newConstraint(queryConstraint.targetType);
      }
   }

   /**
    * Create an ObjectIdentityConstraint from a query ObjectIdentityConstraint
    *
    * @param queryOIC the query constraint
    * @return the ObjectIdentityConstraint
    */
   private com.vmware.vise.search.Constraint getObjectIdentityConstraint(
           final ObjectIdentityConstraint queryOIC) {
      assert queryOIC != null;

      com.vmware.vise.search.ObjectIdentityConstraint searchOIC =
              _constraintFactory.newObjectIdentityConstraint();
      // An identity constraint may leave targetType empty, so the search target is derived from
      // the referenced object through getEffectiveTargetType.
      searchOIC.setSearchTarget(getEffectiveTargetType(queryOIC));
      searchOIC.setTarget(queryOIC.target);
      return searchOIC;
   }

   /**
    * Create a RelationalConstraint from a query RelationalConstraint
    *
    * @param queryRC the query constraint
    * @return the RelationalConstraint
    */
   private com.vmware.vise.search.Constraint getRelationalConstraint(
           final RelationalConstraint queryRC) {
      assert queryRC != null;
      com.vmware.vise.search.RelationalConstraint searchRC =
              _constraintFactory.newRelationalConstraint();
      String relationTargetType = queryRC.targetType;

      // For an inverse relation the relation spec is typed by the related side: its effective
      // target type replaces queryRC.targetType, so a null related constraint is rejected before
      // it is dereferenced.
      if (queryRC.hasInverseRelation) {
         Constraint constraintOnRelatedObject = queryRC.constraintOnRelatedObject;

         if (constraintOnRelatedObject == null) {
            throw new IllegalArgumentException(String.format("Invalid RelationalConstraint: " +
                    "invalid constraintOnRelatedObject (null) for relation = %s", queryRC.relation));
         }
         relationTargetType = getEffectiveTargetType(constraintOnRelatedObject);
      }

      searchRC.setRelationSpec(new RelationSpec(relationTargetType, queryRC.relation,
                                                queryRC.hasInverseRelation));
      // The related-object constraint is converted recursively, while the search target stays the
      // relational constraint's own targetType.
      searchRC.setNestedConstraint(getSpecificConstraint(queryRC.constraintOnRelatedObject));
      searchRC.setSearchTarget(queryRC.targetType);
      return searchRC;
   }

   /**
    * Create a PropertyConstraint from a query PropertyConstraint
    *
    * @param queryPC the query constraint
    * @return the PropertyConstraint
    */
   private com.vmware.vise.search.Constraint getPropertyConstraint(final PropertyConstraint queryPC) {
      assert queryPC != null;

      SimplePropertyConstraint searchPC =
              _constraintFactory.newSimplePropertyConstraint();
      searchPC.setSearchTarget(queryPC.targetType);
      searchPC.setProperty(queryPC.propertyName);
      searchPC.setComparisonOperator(Utils.toComparisonOperator(queryPC.comparator));

      // Handle transformation of @type property: values without a namespace
      // get the default namespace prepended.
      if (AT_TYPE_PROP.equals(queryPC.propertyName)) {
         // Only the exact name "@type" is rewritten; every other property passes its comparable
         // value through unchanged as a one-element array.
         searchPC.setComparativeValues(new Object[] {transformComparableValue(queryPC.comparableValue)});
      } else {
         searchPC.setComparativeValues(new Object[] {queryPC.comparableValue});
      }
      return searchPC;
   }

   private Object transformComparableValue(final Object comparableValue) {
      // A non-String value fails here when assertions are enabled, and otherwise at the cast
      // below.
      assert comparableValue instanceof String;
      String result = (String)comparableValue;
      // Any colon counts as an existing namespace: "Foo" becomes DEFAULT_IS_NAMESPACE + ":Foo",
      // while "ns:Foo" is returned as is.
      if (!result.contains(String.valueOf(':'))) {
         return DEFAULT_IS_NAMESPACE + ':' + result;
      }

      return result;
   }

   /**
    * Create a CompositeConstraint from a query CompositeConstraint
    *
    * @param queryCC the query constraint
    * @return the CompositeConstraint
    */
   private com.vmware.vise.search.Constraint getCompositeConstraint(
          final CompositeConstraint queryCC) {
      assert queryCC != null;
      com.vmware.vise.search.CompositeConstraint searchCC =
              _constraintFactory.newCompositeConstraint();

      ArrayList<com.vmware.vise.search.Constraint> nestedConstraintsList =
              new ArrayList<com.vmware.vise.search.Constraint>();

      // Nested constraints are converted recursively and keep their order in the resulting array.
      for (Constraint nestedConstraint : queryCC.nestedConstraints) {
         nestedConstraintsList.add(getSpecificConstraint(nestedConstraint));
      }

      searchCC.setNestedConstraints(nestedConstraintsList
              .toArray(new com.vmware.vise.search.Constraint[0]));
      searchCC.setSearchTarget(queryCC.targetType);
      // The conjoiner is mapped by enum name, so each query conjoiner needs a ConstraintConjoiner
      // constant of the same name, or valueOf throws IllegalArgumentException.
      searchCC.setConjoiner(ConstraintConjoiner.valueOf(queryCC.conjoiner.toString()));
      return searchCC;
   }

   /**
    * Returns targetType when it is set; only an empty or null one is derived. Identity constraints
    * ask the object reference service for the object's type. Composite constraints derive each
    * nested type recursively and use it only when all of them agree: for example, nested types
    * {VM, VM} give VM, while {VM, Host} leave the original empty value, as does a composite with
    * no nested constraints. Other constraint classes keep their empty value.
    */
   private String getEffectiveTargetType(final Constraint queryConstraint) {
      String targetType = queryConstraint.targetType;
      if (StringUtils.isEmpty(targetType)) {
         if (queryConstraint instanceof  ObjectIdentityConstraint) {
            targetType =
               _objRefSvc.getResourceObjectType(
                         ((ObjectIdentityConstraint)queryConstraint).target);
         } else if (queryConstraint instanceof CompositeConstraint) {
            Constraint[] nestedConstraints = ((CompositeConstraint)queryConstraint)
                    .nestedConstraints;
            // A null array is treated as empty, which leaves the set empty and the type underived.
            if (nestedConstraints == null) {
               nestedConstraints = new Constraint[0];
            }

            Set<String> targetTypes = new HashSet<String>();
            for (Constraint nestedConstraint : nestedConstraints) {
               targetTypes.add(getEffectiveTargetType(nestedConstraint));
            }

            if (targetTypes.size() == 1) {
               targetType = targetTypes.iterator().next();
            }
         }
      }
      return targetType;
   }
}
