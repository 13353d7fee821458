/*
 * Renders a SimplePropertyConstraint as an XQuery predicate. It describes the property as a
 * case-insensitive string property and hands it, with the constraint's comparative values and
 * operator, to RendererUtils.toPropertyPredicate. setConstraint must be called first; it checks
 * the constraint's type and content, and render throws IllegalArgumentException if none was set.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.SimplePropertyConstraint;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.util.Strings;

final class XQueryDefaultPropertyConstraintRenderer implements ConstraintRenderer {

   private SimplePropertyConstraint _propConstr;

   @Override
   public String render() {
      if (this._propConstr == null) {
         throw new IllegalArgumentException("Constraint has to be set.");
      }

      final String propertyExpression =
            this._propConstr.getProperty();
      // The property string serves as both expression and name, and the provider type is null,
      // which RendererUtils treats as a managed entity. caseSensitive is left false, so a property
      // called name gets entity-name escaping and text values are lower-cased.
      final RendererUtils.PropertyRenderInfo propertyRenderInfo =
            new RendererUtils.PropertyRenderInfo(
                  propertyExpression,
                  null,
                  propertyExpression,
                  TypeRefUtils.STRING_TYPEREF,
                  false);

      final RendererUtils.ValueRenderInfo[] renderInfos = RendererUtils.ValueRenderInfo.fromComparativeValues(
            propertyRenderInfo,
            this._propConstr.getComparativeValues());
      final String propertyPredicate = RendererUtils.toPropertyPredicate(
            propertyRenderInfo,
            this._propConstr.getComparisonOperator(),
            renderInfos);
      return propertyPredicate;
   }

   @Override
   public Constraint getConstraint() {
      return this._propConstr;
   }

   @Override
   public void setConstraint(final Constraint constraint) {
      if (!(constraint instanceof SimplePropertyConstraint)) {
         throw new IllegalArgumentException(
               "Parameter 'constraint' has to be of type: 'SimplePropertyConstraint'");
      }

      this._propConstr = (SimplePropertyConstraint) constraint;
      XQueryDefaultPropertyConstraintRenderer.verifyConstraint(this._propConstr);
   }

   /**
    * Requires a non-empty property, a search target and at least one comparative value, so render
    * never starts without a value to compare.
    */
   private static void verifyConstraint(final SimplePropertyConstraint propertyConstraint) {
      if (propertyConstraint == null) {
         throw new IllegalArgumentException("SimplePropertyConstraint has to be set.");
      }

      if (Strings.isNullOrEmpty(propertyConstraint.getProperty())) {
         throw new IllegalArgumentException("Property name must be defined.");
      }

      if (propertyConstraint.getSearchTarget() == null) {
         throw new IllegalArgumentException("SearchTarget must be defined.");
      }

      if (propertyConstraint.getComparativeValues().length <= 0) {
         throw new IllegalArgumentException("ComparativeValues must be defined.");
      }
   }
}
