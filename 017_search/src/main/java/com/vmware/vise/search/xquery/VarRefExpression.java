package com.vmware.vise.search.xquery;

import com.vmware.vise.util.StringUtil;

/**
 * An expression that references a "let" var that is introduced by a super-expression. The way this works is that each
 * "simple" expression can introduce a "let $foo := ..." statement at the top, and then a separate renderer can use the
 * little "$foo" expression to reference the intermediate result set provided by the "let $foo" statement.
 *
 */
public class VarRefExpression implements PrimaryExpression {
   private static final char REPLACEMENT_VAR_SEPARATOR = '_';

   private final String _varName;

   /**
    * @param varName The name of the variable to be referenced. Remember that all variables are prefixed with a `$` sign.
    */
   public VarRefExpression(String varName) {
      super();
      // Rejecting null or empty names here means evaluate never yields a bare "$".
      if (StringUtil.isNullOrEmpty(varName)) {
         throw new IllegalArgumentException("Illegal varName.");
      }
      this._varName = varName;
   }

   @Override
   public String evaluate() {
      StringBuilder sb = new StringBuilder();
      // A leading '$' is kept, not doubled, so "foo" and "$foo" both render as "$foo".
      if (_varName.startsWith(Character.toString('$'))) {
         sb.append(_varName);
      } else {
         sb.append('$').append(_varName);
      }
      // Every colon becomes an underscore, e.g. "vim:name" renders as "$vim_name".
      return sb.toString().replace(':', REPLACEMENT_VAR_SEPARATOR);
   }

}
