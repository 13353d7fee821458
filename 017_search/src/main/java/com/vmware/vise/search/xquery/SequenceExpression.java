/*
 * Renders items as an XQuery sequence: each item is evaluated in order and separated by ", "
 * inside parentheses. For example, "a" and "b" give "(a, b)", and no items give "()".
 */
package com.vmware.vise.search.xquery;

/**
 *
 * Class representing the Sequence expression in the xquery language
 */
public class SequenceExpression implements Expression {
   private final Expression[] _items;

   public SequenceExpression(Expression... items) {
      _items = items;
   }

   @Override
   public String evaluate() {
      StringBuilder sb = new StringBuilder();
      sb.append('(');
      for(int i = 0; i < _items.length; i++) {
         if(i > 0) {
            sb.append(',').append(' ');
         }
         sb.append(_items[i].evaluate());
      }
      sb.append(')');
      return sb.toString();
   }
}
