/*
 * Turns the stored SimplePropertyConstraint into an XQuery predicate string. setConstraint must
 * run first: it accepts only SimplePropertyConstraint, checks the constraint and keeps it in
 * _propConstr for render. render looks up the property descriptor by property name and search
 * target and resolves the descriptor's provider and type to TypeRefs. It then takes the
 * descriptor's CONTEXT_CURRENT query expression and reads the caseSensitive tag. All of this, with
 * the operator and values, goes to RendererUtils.toPropertyPredicate, which builds the text.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.ComparisonOperator;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.QueryContextType;
import com.vmware.vise.search.SimplePropertyConstraint;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.metadata.PropertyDescriptorDirectory;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.util.ValidationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates SimplePropertyConstraint into an XQuery predicate.
 */
final class XQueryPropertyConstraintRenderer implements ConstraintRenderer {
   private static final Logger LOG = LoggerFactory
         .getLogger(XQueryPropertyConstraintRenderer.class);

   /**
    * Tag key read from the property descriptor to decide whether value comparisons respect letter
    * case.
    */
   private static final String CASE_SENSITIVE = "caseSensitive";

   private final TypeRefDirectory _typeRefDirectory;
   private final PropertyDescriptorDirectory _propertyDirectory;
   private SimplePropertyConstraint _propConstr;

   XQueryPropertyConstraintRenderer(TypeRefDirectory directory,
         PropertyDescriptorDirectory propertyDirectory) {
      ValidationUtil.paramsNotNull(directory, propertyDirectory);
      _typeRefDirectory = directory;
      _propertyDirectory = propertyDirectory;
   }

   @Override
   public String render() {
      // Calling render before setConstraint fails here, before any directory lookup.
      if (_propConstr == null) {
         throw new IllegalArgumentException("Constraint has to be set.");
      }
      PropertyDescriptor propertyDescriptor =
            _propertyDirectory.getPropertyDescriptor(
                  _propConstr.getProperty(), _propConstr.getSearchTarget());

      Object[] comparativeValues = _propConstr.getComparativeValues();
      ComparisonOperator operator = _propConstr.getComparisonOperator();
      // Both a null and an empty array are rejected before any type lookup happens.
      if (comparativeValues ==  null || comparativeValues.length == 0) {
         throw new IllegalArgumentException("ComparativeValues must be set.");
      }

      // Two TypeRefs are resolved, one from the descriptor's provider and one from its declared
      // type, and both go into PropertyRenderInfo.
      TypeRef targetTypeRef =
            _typeRefDirectory.getTypeRef(propertyDescriptor.getProvider());
      TypeRef propertyTypeRef =
            _typeRefDirectory.getTypeRef(propertyDescriptor.getType());

      // The constraint side uses the CONTEXT_CURRENT expression, while returned properties use the
      // CONTEXT_BOUNDED one.
      String queryExpression =
      MetadataUtil.getQueryExpression(propertyDescriptor, QueryContextType.CONTEXT_CURRENT);

      // A null expression is only logged; rendering carries on and passes null into
      // PropertyRenderInfo.
      if (queryExpression == null) {
         LOG.error(_propConstr.getSearchTarget() +"/" +_propConstr.getProperty()
               +"is an xquery defined property and it is "
               +"used as constraint, but doesn't have an expression with attribute "
               +"context='current'.");
      }

      RendererUtils.PropertyRenderInfo propertyRenderInfo = new RendererUtils.PropertyRenderInfo(
            queryExpression, targetTypeRef, propertyDescriptor.getName(),
            propertyTypeRef, propertyDescriptor.isComputed());

      // A missing tag, or any value other than "true" in any letter case, makes the match
      // case-insensitive.
      String tagValue = propertyDescriptor.getTags().get(CASE_SENSITIVE);
      propertyRenderInfo.caseSensitive = tagValue != null ? Boolean
            .parseBoolean(tagValue) : false;

      String predicate = RendererUtils.toPropertyPredicate(
            propertyRenderInfo,
            operator,
            RendererUtils.ValueRenderInfo.fromComparativeValues(
                  propertyRenderInfo, comparativeValues));
      return predicate;
   }

   @Override
   public Constraint getConstraint() {
      return _propConstr;
   }

   @Override
   public void setConstraint(Constraint constraint) {

      // instanceof is false for null, so a null argument is reported with this type message and
      // never reaches verifyConstraint.
      if (!(constraint instanceof SimplePropertyConstraint)) {
         throw new IllegalArgumentException(
               "Parameter 'constraint' has to be of type: '"
                     + SimplePropertyConstraint.class.getSimpleName()+"'");
      }
      _propConstr = (SimplePropertyConstraint) constraint;
      verifyConstraint(_propConstr);
   }

   /**
    * Checks in order for a null constraint, a null or empty property name, a null search target
    * and an empty comparative-value array; the first failure throws IllegalArgumentException.
    */
   private static void verifyConstraint(SimplePropertyConstraint constraint) {
      if (constraint == null) {
         throw new IllegalArgumentException("SimplePropertyConstraint has to be set.");
      }
      if (Strings.isNullOrEmpty(constraint.getProperty())) {
         throw new IllegalArgumentException(
               "Property name must be defined.");
      }
      if (constraint.getSearchTarget() == null) {
         throw new IllegalArgumentException(
               "SearchTarget must be defined.");
      }
      if (constraint.getComparativeValues().length <= 0) {
         throw new IllegalArgumentException(
               "ComparativeValues must be defined.");
      }
   }
}
