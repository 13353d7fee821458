package com.vmware.vise.search.xquery;

/**
 *
 * Class representing a literal in the xquery language
 */
public class LiteralExpression implements PrimaryExpression {

   private final String _literal;

   public LiteralExpression(String literal) {
      _literal = literal;
   }

   /**
    * Returned verbatim with no quoting or escaping; string literals must come with their own
    * quotes.
    */
   @Override
   public String evaluate() {
      return _literal;
   }

}
