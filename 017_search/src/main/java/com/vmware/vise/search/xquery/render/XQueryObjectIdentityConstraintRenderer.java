/*
 * Renders an ObjectIdentityConstraint as an equality test between an identifier attribute of the
 * candidate item and the reference UID of the constraint's target. The code flavor fixed at
 * construction chooses the attribute, and setConstraint must run before render.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.search.Constraint;
import com.vmware.vise.search.ObjectIdentityConstraint;
import com.vmware.vise.search.metadata.CodeFlavor;
import com.vmware.vise.search.xquery.ComparisonExpression;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.StringLiteralExpression;

final class XQueryObjectIdentityConstraintRenderer implements ConstraintRenderer {

   private final CodeFlavor _codeFlavor;

   private ObjectIdentityConstraint _oiConstr;

   public XQueryObjectIdentityConstraintRenderer(final CodeFlavor codeFlavor) {
      this._codeFlavor = codeFlavor;
   }

   @Override
   public String render() {
      if (this._oiConstr == null) {
         throw new IllegalArgumentException("Constraint has to be set.");
      }

      // The UID comes from QueryUtil.getReferenceUid and is always compared as a quoted string
      // literal.
      final String objectIdRef =
            QueryUtil.getReferenceUid(this._oiConstr.getTarget());
      final StringLiteralExpression valueExpression =
            new StringLiteralExpression(objectIdRef);

      Expression compareExpr = null;
      // The LEGACY flavor compares the qs:id attribute; every other flavor, including null,
      // compares qs:resource.
      if (this._codeFlavor == CodeFlavor.LEGACY) {
         final LiteralExpression propertyExpression =
               new LiteralExpression("@qs:id");

         compareExpr = new ComparisonExpression(propertyExpression,
               ComparisonExpression.Operator.EQUALS, valueExpression);
      } else {
         final LiteralExpression propertyExpression =
               new LiteralExpression("@qs:resource");

         compareExpr = new ComparisonExpression(propertyExpression,
               ComparisonExpression.Operator.EQUALS, valueExpression);
      }

      return compareExpr.evaluate();
   }

   @Override
   public Constraint getConstraint() {
      return this._oiConstr;
   }

   @Override
   public void setConstraint(final Constraint constraint) {
      // Rejects anything that is not an ObjectIdentityConstraint, including null. It then requires
      // a non-null target, because render passes the target to getReferenceUid.
      if (!(constraint instanceof ObjectIdentityConstraint)) {
         throw new IllegalArgumentException(
               "Parameter 'constraint' has to be of type: 'ObjectIdentityConstraint'");
      }

      this._oiConstr = (ObjectIdentityConstraint) constraint;
      XQueryObjectIdentityConstraintRenderer.verifyConstraint(this._oiConstr);
   }

   private static void verifyConstraint(final ObjectIdentityConstraint objectIdentityConstraint) {
      if (objectIdentityConstraint == null) {
         throw new IllegalArgumentException("ObjectIdentityConstraint has to be set.");
      }

      if (objectIdentityConstraint.getTarget() == null) {
         throw new IllegalArgumentException("Invalid Target.");
      }
   }
}
