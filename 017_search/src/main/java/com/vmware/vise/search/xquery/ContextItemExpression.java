package com.vmware.vise.search.xquery;

/**
 *
 * Class representing the xquery context item expression
 */
public class ContextItemExpression implements PrimaryExpression {

   /**
    * Always the single character ".".
    */
   @Override
   public String evaluate() {
      return String.valueOf('.');
   }

}
