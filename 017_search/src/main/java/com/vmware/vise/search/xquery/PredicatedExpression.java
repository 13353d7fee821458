/*
 * Attaches a predicate to an evaluated primary expression as "[predicate]". The primary must
 * evaluate to non-empty text, while an empty predicate returns the primary unchanged. When the
 * primary is a parenthesized, comma-separated sequence of absolute paths without a trailing
 * predicate, the predicate is copied onto each path. For example, "(/a,/b)" with "x" gives
 * "(/a[x],/b[x])". Otherwise it is appended once to the whole expression.
 */
package com.vmware.vise.search.xquery;

import com.vmware.vise.search.util.Strings;

/**
 *
 * Class representing the Predicated Expression in xquery
 */

public class PredicatedExpression implements Expression {

   private static final String DELIMITER = Character.toString(',');
   private final PrimaryExpression _primaryExpr;
   private final Expression _predicateExpr;

   public PredicatedExpression(PrimaryExpression primaryExpr, Expression predicateExpr) {
      _primaryExpr = primaryExpr;
      _predicateExpr = predicateExpr;
   }

   @Override
   public String evaluate() {
      String primaryExprCompiled =_primaryExpr.evaluate();
      if(Strings.isNullOrEmpty(primaryExprCompiled)) {
         throw new IllegalArgumentException("SetExp must be defined.");
      }

      String predicateExprCompiled = _predicateExpr.evaluate();
      if(Strings.isNullOrEmpty(predicateExprCompiled)) {
         return primaryExprCompiled;
      }

      // An existing predicate after the last ')' or a sequence whose items are not all absolute
      // paths gets the predicate appended once, for example "(/a,/b)[y]" with "x" becomes
      // "(/a,/b)[y][x]".
      if(hasPredicate(primaryExprCompiled) || !isDefinedTypeSequence(primaryExprCompiled)) {
         return createPredicatedSetExpr(primaryExprCompiled, predicateExprCompiled);
      }

      // A single-item sequence like "(/a)" needs no distribution and becomes "(/a)[x]".
      if(!primaryExprCompiled.contains(DELIMITER)) {
         return createPredicatedSetExpr(primaryExprCompiled, predicateExprCompiled);
      }

      // Only the text that Strings.firstQuotedWord returns for the '(' and ')' delimiters is
      // split. Each item is predicated and the sequence is rebuilt with commas inside new
      // parentheses.
      String content = Strings.firstQuotedWord(primaryExprCompiled, '(' , ')');
      String[] parts = content.split(DELIMITER);
      String[] items = new String[parts.length];
      int index = 0;
      for(String part: parts) {
         items[index++] = createPredicatedSetExpr(part, predicateExprCompiled);
      }
      String pathSteps = Strings.join(DELIMITER, items);
      return new ParenthesizedExpression(new LiteralExpression(pathSteps)).evaluate();
   }

   private String createPredicatedSetExpr(String primaryExpr, String predicateExpr) {
      StringBuilder sb = new StringBuilder();
      sb.append(primaryExpr).append('[').append(predicateExpr).append(']');
      return sb.toString();
   }

   private static boolean hasPredicate(String expression) {
      // When there is no ')', lastIndexOf returns -1 and indexOf treats that as 0, so the whole
      // string is searched for brackets.
      int from = expression.lastIndexOf(')');
      int startIndex = expression.indexOf('[', from);
      int endIndex = expression.indexOf(']', from);
      return (startIndex >= 0) && (endIndex >= 0);
   }

   /**
    * True only if the text between the first '(' and the next ')' splits on commas into items that
    * all start with "/" after trimming.
    */
   private static boolean isDefinedTypeSequence(String expression) {
      int startIndex = expression.indexOf('(');
      int endIndex = startIndex >= 0 ? expression.indexOf(')', startIndex) : -1;
      if(startIndex < 0 || endIndex < 0) {
         return false;
      }
      String[] items = expression.substring(startIndex + 1, endIndex).split(DELIMITER);
      for(String item : items) {
         if(!item.trim().startsWith("/")) {
            return false;
         }
      }
      return true;
   }

}
