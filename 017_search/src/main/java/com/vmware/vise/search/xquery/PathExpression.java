/*
 * Builds an XQuery path by evaluating the primary expression and then each step in order. The
 * steps are joined with "/" and appended after a slash. For example, primary "$d" with steps "a"
 * and "b" gives "$d/a/b".
 */
package com.vmware.vise.search.xquery;

import com.vmware.vise.search.util.Strings;

/**
 *
 * Class representing a xquery Path expression
 */

public class PathExpression implements Expression {

   private static final String DELIMITER = "/";

   private final Expression _primaryExpr;
   private final Expression[] _stepExprs;

   public PathExpression(Expression primaryExpr, Expression... stepExprs) {
      _primaryExpr = primaryExpr;
      _stepExprs = stepExprs;
   }

   @Override
   public String evaluate() {
      String path = _primaryExpr.evaluate();
      String[] steps = new String[_stepExprs.length];
      int index = 0;
      for(Expression exp: _stepExprs) {
         steps[index++] = exp.evaluate();
      }
      String pathSteps = Strings.join(DELIMITER, steps);
      return String.format("%1$s/%2$s", path, pathSteps);
   }

}
