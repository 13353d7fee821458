/*
 * Renders a single let clause that binds $itemCount to a query:itemCount element whose content is
 * the count of the given sequence expression. For an expression rendering as E, the output is let
 * $itemCount := <query:itemCount>{count((E))}</query:itemCount> followed by a newline.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.search.util.Renderer;
import com.vmware.vise.search.xquery.PrimaryExpression;

final class XQueryItemCountClauseRenderer implements Renderer {

   private final PrimaryExpression _seqToCount;

   public XQueryItemCountClauseRenderer(final PrimaryExpression seqToCount) {
      this._seqToCount = seqToCount;
   }

   @Override
   public String render() {

      final String modelNs = "query";
      final String countElementName = "itemCount";

      // The element name carries the query namespace prefix, which must be bound in the
      // surrounding query.
      final String prefixedCountElementName = modelNs + ':' + countElementName;
      final String evaluatedCountExpr = this._seqToCount.evaluate();
      final String itemCountVar = "itemCount";

      // the counted expression is wrapped in its own parentheses so it is counted as one sequence

      final StringBuilder sb = new StringBuilder(90);
      sb.append("let $").append(itemCountVar)
            .append(" := ")
            .append("<")
            .append(prefixedCountElementName)
            .append(">{count(")
            .append("(").append(evaluatedCountExpr).append(")")
            .append(")}</")
            .append(prefixedCountElementName)
            .append(">")
            .append("\n")
            ;

      return sb.toString();
   }
}
