/*
 * Renders a function call by evaluating each parameter in order and joining the results with
 * commas through Strings.join. For example, COUNT with one parameter "x" yields "count(x)", and no
 * parameters yield the name followed by empty parentheses. Functions holds the names that callers
 * pass in.
 */
package com.vmware.vise.search.xquery;

import com.vmware.vise.search.util.Strings;

/**
 *
 * Class representing a generic xquery function expression
 */
public final class FunctionExpression implements PrimaryExpression {
   private final Expression[] _parameters;
   private final String _functionName;

   public FunctionExpression(String functionName, Expression... parameters) {
      _functionName = functionName;
      _parameters = parameters;
   }

   @Override
   public String evaluate() {
      Expression expr = null;
      String[] params = new String[_parameters.length];
      int index = 0;
      for(Expression expression: _parameters) {
         expr = expression;
         params[index++] = expr.evaluate();
      }
      String paramList = Strings.join(",", params);
      // lower-case is rendered differently: its joined parameters become a parenthesized path step
      // that lower-case is applied to. For example, parameter "a/b" gives "(a/b)/lower-case(.)".
      // The null check keeps a null name out of equals and lets it reach the general format.
      if(_functionName != null && _functionName.equals(Functions.LOWER_CASE)) {
         // this is a case used only for the call: "(fnName)/lower-case(.)"
         return String.format("(%1$s)/%2$s(.)", paramList, _functionName);
      }
      return String.format("%1$s(%2$s)", _functionName, paramList);
   }

   public final class Functions {
      public static final String COUNT = "count";
      public static final String NUMBER = "fn:number";
      public static final String LOWER_CASE = "lower-case";
      public static final String TRUE = "true";
      public static final String FALSE = "false";
      public static final String POSITION = "fn:position";
      public static final String DISTINCT_NODES = "fn:distinct-nodes";
      public static final String STARTS_WITH = "fn:starts-with";
      public static final String ENDS_WITH = "fn:ends-with";
      public static final String TOKENIZE_FUNCTION = "tokenize";
      public static final String FTS = "xhive:fts";
      public static final String NOT = "not";
      public static final String EXISTS = "exists";
   }
}
