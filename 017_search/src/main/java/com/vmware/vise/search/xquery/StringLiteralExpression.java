package com.vmware.vise.search.xquery;

public class StringLiteralExpression extends LiteralExpression {

   /**
    * @param value Literal value of the string.
    */
   public StringLiteralExpression(String value) {
      super(value);
   }

   /**
    * @param expression An expression whose evaluated form is used as the literal value.
    */
   public StringLiteralExpression(Expression expression) {
      super(expression.evaluate());
   }

   @Override
   public String evaluate() {
      String value = super.evaluate();
      // the value is wrapped in single quotes; embedded single quotes are doubled
      String escaped = (value == null) ? null : value.replace("'", "''");
      // A null value still renders as the quoted text 'null', because String.format prints null as
      // "null".
      return String.format("'%1$s'", escaped);
   }

}
