/*
 * Renders a composite return property as a call to the XQuery function local:returncomposite. Its
 * arguments are the target variable, the tag name as a string, and a parenthesised sequence of
 * child renderings. Children are added and removed through the CompositePropertyRenderer methods
 * and are rendered only when render runs.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.util.Renderer;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.FunctionExpression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.StringLiteralExpression;
import com.vmware.vise.search.xquery.VarRefExpression;

import java.util.ArrayList;
import java.util.HashSet;

final class XQueryCompositeReturnPropertyRenderer implements CompositePropertyRenderer {

   private static final String COMPOSITE_PROPERTY_RENDER_FUNCTION = "local:returncomposite";
   private final String _tagName;
   private final String _targetId;
   private final ArrayList<PropertyRenderer> _nestedPropertyRenderers;

   XQueryCompositeReturnPropertyRenderer(final String tagName, final String targetId) {
      _nestedPropertyRenderers = new ArrayList<>();

      _tagName = tagName;
      _targetId = targetId;
   }

   @Override
   public void addChild(final PropertyRenderer renderer) {
      _nestedPropertyRenderers.add(renderer);
   }

   @Override
   public void removeChild(final PropertyRenderer renderer) {
      _nestedPropertyRenderers.remove(renderer);
   }

   @Override
   public PropertyRenderer[] getChildren() {
      // Returns a new array, so changing it does not alter the child list.
      return _nestedPropertyRenderers.toArray(new PropertyRenderer[0]);
   }

   @Override
   public String render() {

      // Identical child renderings are kept once. Because a HashSet holds them, the joined order
      // need not follow insertion order.
      final HashSet<String> set = new HashSet<>(this._nestedPropertyRenderers.size());

      final Renderer[] children = _nestedPropertyRenderers.toArray(new Renderer[0]);
      for (final Renderer r : children) {
         final String renderResult = r.render();
         if (!set.contains(renderResult)) {
            set.add(renderResult);
         }
      }

      // Two children rendering a and b give ( a,b ) or ( b,a ).
      final String joinedChildren = Strings.join(",", set.toArray(new String[0]));
      final String propExpr = String.format("( %1$s )", joinedChildren);

      final VarRefExpression expr1 = new VarRefExpression(_targetId);
      final LiteralExpression expr2 = new LiteralExpression(propExpr);
      final StringLiteralExpression expr3 = new StringLiteralExpression(_tagName);

      // The tag name is passed before the child sequence, although it is built after it.
      final FunctionExpression fnExpr =
            new FunctionExpression(COMPOSITE_PROPERTY_RENDER_FUNCTION, expr1, expr3, expr2);
      return fnExpr.evaluate();
   }
}
