/*
 * Turns one property, a comparison operator and one or more comparative values into the text of an
 * XQuery predicate, built from Expression tree objects and rendered with evaluate().
 * toPropertyPredicate dispatches by operator: plain comparisons go through getComparisonPredicate,
 * starts-with and ends-with through getTextFunctionPredicate, and contains or textual matches
 * through the xhive:fts full-text function. Each value is first trimmed and escaped by
 * prepareForTextComparison, and several values for one property are joined with a logical OR.
 * PropertyRenderInfo describes the property side and ValueRenderInfo pairs each value with it;
 * callers build both before calling toPropertyPredicate.
 */
package com.vmware.vise.search.xquery.render;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.search.ComparisonOperator;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.search.xquery.ComparisonExpression;
import com.vmware.vise.search.xquery.Expression;
import com.vmware.vise.search.xquery.FunctionExpression;
import com.vmware.vise.search.xquery.LiteralExpression;
import com.vmware.vise.search.xquery.LogicalExpression;
import com.vmware.vise.search.xquery.StringLiteralExpression;
import com.vmware.vise.search.xquery.xhive.fts.Translators;
import com.vmware.vise.vim.commons.MixedUtil;

import java.util.Locale;
import java.util.regex.Pattern;

final class RendererUtils {

   private static final char QUOTE = '"';
   private static final String NULL = "null";
   /**
    * Matches a value wrapped wholly in double quotes with at least one non-quote character inside:
    * "\"abc\"" matches, while "\"\"", "abc" and "a\"b\"" do not. Such values request an exact,
    * case-preserving comparison.
    */
   private static final String EXACT_MATCH_PATTERN =
         '^' +
         String.valueOf(RendererUtils.QUOTE)
               + "[^"
               + String.valueOf(RendererUtils.QUOTE)
               + "]+"
               + String.valueOf(RendererUtils.QUOTE)
               + '$';

   /**
    * Function wraps a comparsion operation. It creates a textual representation of comparsion expression in a form:
    * {property expression} {comparison operator} value.
    *
    * @param renderInfos Must provide at least one element.
    * @return String representation of the given property expression and value binded by the given comparison operator
    */
   public static String toPropertyPredicate(
         final PropertyRenderInfo propertyRenderInfo,
         final ComparisonOperator comparisonOperator,
         final ValueRenderInfo[] renderInfos) {

      String textualPropertyPredicate = null;

      // An operator not listed here leaves the result null rather than throwing.
      switch (comparisonOperator) {
         case EQUALS:
         case NOT_EQUALS:
         case GREATER:
         case GREATER_OR_EQUALS:
         case SMALLER:
         case SMALLER_OR_EQUALS:
            textualPropertyPredicate = RendererUtils.getComparisonPredicate(propertyRenderInfo, comparisonOperator,
                  renderInfos);
            break;
         case STARTS_WITH:
            textualPropertyPredicate = RendererUtils.getTextFunctionPredicate(
                  "fn:starts-with", propertyRenderInfo, renderInfos);
            break;
         case ENDS_WITH:
            textualPropertyPredicate = RendererUtils.getTextFunctionPredicate("fn:ends-with", propertyRenderInfo,
                  renderInfos);
            break;
         case CONTAINS:
         case TEXTUALLY_MATCHES:
            textualPropertyPredicate = RendererUtils.getContainsPredicate(propertyRenderInfo, renderInfos);
            break;
      }

      return textualPropertyPredicate;
   }

   /**
    * Creates a representation of an expression which makes use of Xhive fts index.
    */
   private static Expression toFtsValueExpression(final ValueRenderInfo[] renderInfos) {
      Expression valueExpression;

      // With no values, the full-text query becomes a single asterisk string literal.
      if (renderInfos.length == 0) {
         valueExpression = new StringLiteralExpression(String.valueOf('*'));
      } else {
         final Expression[] valueExpressions = new Expression[renderInfos.length];
         int index = 0;

         // Each value is trimmed, escaped and translated into Xhive full-text query syntax. The
         // pieces are ORed, and the whole OR is wrapped in one string literal, so the function
         // receives a single query string.
         for (final ValueRenderInfo renderInfo : renderInfos) {
            final String ftsQueryText =
                  RendererUtils.toFtsQueryText(renderInfo.comparativeValue.toString(), renderInfo.propertyRenderInfo);
            final Expression valueExpr = new LiteralExpression(ftsQueryText);

            valueExpressions[index++] = valueExpr;
         }

         valueExpression =
               new StringLiteralExpression(new LogicalExpression(LogicalExpression.Operator.OR, valueExpressions));
      }

      return valueExpression;
   }

   /**
    * Builds the second argument for fn:starts-with and fn:ends-with the same way as the full-text
    * variant, but skips the full-text translation. With no values it yields an empty string
    * literal.
    */
   private static Expression toTextFunctionValueExpression(final ValueRenderInfo[] renderInfos) {
      Expression valueExpression;

      if (renderInfos.length == 0) {
         valueExpression = new StringLiteralExpression("");
      } else {
         final Expression[] valueExpressions = new Expression[renderInfos.length];
         int index = 0;

         for (final ValueRenderInfo renderInfo : renderInfos) {
            final String ftsQueryText =
                  RendererUtils.prepareForTextComparison(renderInfo.comparativeValue.toString(),
                        renderInfo.propertyRenderInfo);
            final Expression valueExpr = new LiteralExpression(ftsQueryText);

            valueExpressions[index++] = valueExpr;
         }

         valueExpression =
               new StringLiteralExpression(new LogicalExpression(LogicalExpression.Operator.OR, valueExpressions));
      }

      return valueExpression;
   }

   /**
    * Callers pass the already trimmed and escaped value, so surrounding whitespace does not stop a
    * quoted value from counting as exact.
    */
   static boolean isLookingForExactMatch(final String comparativeValue) {
      return Pattern.matches(RendererUtils.EXACT_MATCH_PATTERN, comparativeValue);
   }

   /**
    * Renders xhive:fts(property, query). CONTAINS and TEXTUALLY_MATCHES both come here, so the two
    * operators share the full-text path.
    */
   private static String getContainsPredicate(final PropertyRenderInfo propertyRenderInfo,
         final ValueRenderInfo[] renderInfos) {

      final Expression valueExpression = RendererUtils.toFtsValueExpression(renderInfos);
      final Expression propertyExpression = new LiteralExpression(propertyRenderInfo.propertyExpression);
      final FunctionExpression fnExpr = new FunctionExpression("xhive:fts", propertyExpression, valueExpression);

      return fnExpr.evaluate();
   }

   private static String getTextFunctionPredicate(final String functionName,
         final PropertyRenderInfo propertyRenderInfo, final ValueRenderInfo[] renderInfos) {

      final Expression valueExpression = RendererUtils.toTextFunctionValueExpression(renderInfos);
      final Expression propertyExpression = new LiteralExpression(propertyRenderInfo.propertyExpression);
      final FunctionExpression fnExpr = new FunctionExpression(functionName, propertyExpression, valueExpression);

      return fnExpr.evaluate();
   }

   /**
    * Builds one comparison per value and ORs them together. How an empty value array renders is
    * left to LogicalExpression.
    */
   private static String getComparisonPredicate(final PropertyRenderInfo propertyRenderInfo,
         final ComparisonOperator operator,
         final ValueRenderInfo[] renderInfos) {
      Expression valueExpression;
      final Expression[] valueExpressions = new Expression[renderInfos.length];
      int index = 0;

      for (final ValueRenderInfo renderInfo : renderInfos) {
         final String comparativeValue = renderInfo.comparativeValue.toString();

         // The check runs per value, so one empty value aborts the whole predicate with
         // IllegalArgumentException.
         if (Strings.isNullOrEmpty(propertyRenderInfo.propertyExpression)
               || Strings.isNullOrEmpty(comparativeValue)) {
            throw new IllegalArgumentException("Could not define property expression.");
         }

         // The root-type fallback is used only for the text and boolean checks below.
         // toComparativeValue is handed propertyRenderInfo.propertyType as stored.
         TypeRef propertyType = propertyRenderInfo.propertyType;
         if (propertyType == null) {
            propertyType = TypeRefUtils.ROOT_TYPEREF;
         }

         String preparedComparativeValue =
               RendererUtils.prepareForTextComparison(comparativeValue, propertyRenderInfo);
         // For non-text types this stays false. Quotes are then kept, and a value spelled null in
         // any letter case takes the not() branch under EQUALS.
         boolean isLookingForExactMatch = false;
         Expression valueExpr = null;

         if (TypeRefUtils.isTextType(propertyType)) {
            isLookingForExactMatch = RendererUtils.isLookingForExactMatch(preparedComparativeValue);

            // An exact value is trimmed of the quote character and is not lower-cased: "\"Foo\""
            // compares as Foo, whereas Foo on a case-insensitive property compares as foo.
            if (isLookingForExactMatch) {
               preparedComparativeValue =
                     Strings.trim(preparedComparativeValue, RendererUtils.QUOTE);
            }
            if (!isLookingForExactMatch && !propertyRenderInfo.caseSensitive) {
               preparedComparativeValue =
                     preparedComparativeValue.toLowerCase(Locale.getDefault());
            }
         }
         // Receives both the prepared text and the raw value, so a raw Number renders unquoted
         // even on a text property.
         valueExpr = RendererUtils.toComparativeValue(
                              propertyRenderInfo.propertyType,
                              preparedComparativeValue,
                              renderInfo.comparativeValue
                           );

         final Expression propertyExpression = new LiteralExpression(propertyRenderInfo.propertyExpression);
         // The test is done in lowercase, so NULL, Null and null all select the absence test below
         // unless the value was quoted on a text property.
         final boolean isNull = preparedComparativeValue.toLowerCase(Locale.getDefault())
               .equals(RendererUtils.NULL);
         final ComparisonExpression.Operator comparisonOperator =
               RendererUtils.toComparisonOperator(operator);
         Expression cmp = null;

         // For a case-insensitive text property, the property side is wrapped in lower-case() to
         // match the lowered value. For example, NOT_EQUALS with Foo gives lower-case(prop) !=
         // "foo" AND exists(prop), so items without the property do not satisfy the predicate.
         if (TypeRefUtils.isTextType(propertyType)
               && !isLookingForExactMatch
               && !isNull
               && !propertyRenderInfo.caseSensitive) {

            final FunctionExpression fnExpr = new FunctionExpression("exists", propertyExpression);
            FunctionExpression loweredCaseProp = new FunctionExpression("lower-case", propertyExpression);

            final ComparisonExpression predicateExpression = new ComparisonExpression(loweredCaseProp,
                  comparisonOperator, valueExpr);

            // EQUALS with a non-empty value needs no exists() guard, because a missing property
            // lowers to an empty string that cannot equal it. A value that trims to nothing, such
            // as all-whitespace input, keeps the guard.
            if (operator == ComparisonOperator.EQUALS && !preparedComparativeValue.isEmpty()){
               cmp =
                     new ComparisonExpression(loweredCaseProp, comparisonOperator, valueExpr);
            }else {
               cmp =
                     new LogicalExpression(LogicalExpression.Operator.AND, predicateExpression, fnExpr);
            }
         } else {
            cmp =
                  new ComparisonExpression(propertyExpression, comparisonOperator, valueExpr);
         }

         // These overrides apply only to EQUALS and replace the comparison built above.
         switch (operator) {
            case EQUALS:
               // A computed boolean property compared with true renders as the bare property
               // expression, which is tested by its own truth value.
               if (propertyRenderInfo.isComputed
                     && TypeRefUtils.isBooleanType(propertyType)
                     && preparedComparativeValue.toString()
                           .toLowerCase(Locale.getDefault())
                           .equals(Boolean.TRUE.toString())) {
                  cmp = propertyExpression;
               } else if (!isLookingForExactMatch && isNull) {
                  // An unquoted null under EQUALS becomes not(property), a test for absence. A
                  // quoted "\"null\"" on a text property instead compares with the string null.
                  cmp = new FunctionExpression("not", propertyExpression);
               }
               break;
         }

         valueExpressions[index++] = cmp;

      }

      // All per-value comparisons are ORed, so the predicate holds when any one value matches.
      valueExpression =
            new LogicalExpression(LogicalExpression.Operator.OR, valueExpressions);

      return valueExpression.evaluate();
   }

   /**
    * Maps the six ordering and equality operators; anything else throws
    * UnsupportedOperationException. toPropertyPredicate routes only these six here.
    */
   private static ComparisonExpression.Operator toComparisonOperator(final ComparisonOperator op) {
      switch (op) {
         case EQUALS:
            return ComparisonExpression.Operator.EQUALS;
         case NOT_EQUALS:
            return ComparisonExpression.Operator.NOT_EQUALS;
         case GREATER:
            return ComparisonExpression.Operator.GREATER_THAN;
         case GREATER_OR_EQUALS:
            return ComparisonExpression.Operator.GREATER_OR_EQUALS;
         case SMALLER:
            return ComparisonExpression.Operator.LESS_THAN;
         case SMALLER_OR_EQUALS:
            return ComparisonExpression.Operator.LESS_OR_EQUALS;
      }

      throw new UnsupportedOperationException();
   }

   /**
    * Chooses the rendered form from the text first, then the type. "TRUE" or "false" in any case
    * become the functions true() and false(), "42" on a numeric property or from a Number becomes
    * the bare literal 42, and "42" on a string property stays a quoted string.
    */
   private static Expression toComparativeValue(
         final TypeRef typeRef, final String prepComparativeValue, final Object comparativeValue) {
      Expression valueExpression;
      final String loweredCaseComparativeVal = prepComparativeValue.toLowerCase();

      if (loweredCaseComparativeVal.equals(Boolean.TRUE.toString())) {
         valueExpression = new FunctionExpression("true");
      } else if (loweredCaseComparativeVal.equals(Boolean.FALSE.toString())) {
         valueExpression = new FunctionExpression("false");
      } else {
         valueExpression = new StringLiteralExpression(prepComparativeValue);

         if (TypeRefUtils.isNumericType(typeRef) || comparativeValue instanceof Number) {
            valueExpression = new LiteralExpression(prepComparativeValue);
         }
      }
      return valueExpression;
   }

   /**
    * Applies the same trimming and escaping as the other paths before the Xhive full-text
    * translator, so quote and ampersand escaping happen before translation.
    */
   private static String toFtsQueryText(final String comparativeValue, final PropertyRenderInfo propertyRenderInfo) {
      final String queryTextToBeTranslated =
            RendererUtils.prepareForTextComparison(comparativeValue, propertyRenderInfo);
      return Translators.newXhiveFtsTranslator().translate(queryTextToBeTranslated);
   }

   /**
    * Shared by all three predicate paths. For a property other than name, "  O'Brien & Co "
    * becomes "O''Brien &amp; Co": apostrophes are doubled for XQuery string literals and
    * ampersands are escaped as in XML.
    */
   static String prepareForTextComparison(final String comparativeValue, final PropertyRenderInfo propertyRenderInfo) {
      String prepValue = comparativeValue.trim();

      // A property called name on a managed-entity provider gets MixedUtil's entity-name escaping
      // before the quote and ampersand escaping.
      if (RendererUtils.isManagedEntity(propertyRenderInfo.providerType) && "name".equals(propertyRenderInfo.propertyName)) {
         prepValue = MixedUtil.escapeVimEntityNameSpecialChars(prepValue);
      }

      // Apostrophes are doubled before ampersands are escaped. The two replacements do not
      // interact, because neither inserts the other's character.
      return prepValue
            .replaceAll("'", "''")
            .replaceAll("&", "&amp;");
   }

   /**
    * A null provider type counts as a managed entity, so name escaping applies whenever the
    * provider is unknown.
    */
   private static boolean isManagedEntity(final TypeRef providerType) {
      if (providerType == null) {
         return true;
      }

      return providerType.isInstanceOf("ManagedEntity");
   }

   /**
    * Describes the property side of a predicate. propertyExpression is inserted verbatim as an
    * XQuery literal, providerType and propertyName select name escaping, propertyType picks text,
    * numeric and boolean handling, and isComputed enables the bare boolean test.
    */
   final static class PropertyRenderInfo {

      String propertyExpression;
      TypeRef providerType;
      String propertyName;
      TypeRef propertyType;
      boolean isComputed;
      /**
       * The constructor does not set this, so it stays false (case-insensitive comparison) unless
       * a caller assigns it directly.
       */
      @optional
      boolean caseSensitive;

      PropertyRenderInfo(
            final String propertyExpression, final TypeRef providerType,
            final String propertyName, final TypeRef propertyType,
            final boolean isComputed) {

         this.propertyExpression = propertyExpression;
         this.providerType = providerType;
         this.propertyName = propertyName;
         this.propertyType = propertyType;
         this.isComputed = isComputed;
      }
   }

   /**
    * Pairs one raw comparative value with its property. The value is rendered through toString(),
    * so a null value throws NullPointerException when a predicate is built.
    */
   final static class ValueRenderInfo {

      public PropertyRenderInfo propertyRenderInfo;
      public Object comparativeValue;

      public ValueRenderInfo() {
      }

      public ValueRenderInfo(
            final PropertyRenderInfo renderInfo,
            final Object comparativeValue) {

         this.propertyRenderInfo = renderInfo;
         this.comparativeValue = comparativeValue;
      }

      /**
       * Creates one ValueRenderInfo per value, in input order, all sharing the same
       * PropertyRenderInfo instance. Later changes to that instance, such as setting
       * caseSensitive, therefore affect every entry.
       */
      public static ValueRenderInfo[] fromComparativeValues(
            final PropertyRenderInfo renderInfo,
            final Object[] comparativeValues) {

         final ValueRenderInfo[] renderInfos = new ValueRenderInfo[comparativeValues.length];

         int index = 0;
         for (final Object comparativeValue : comparativeValues) {
            final ValueRenderInfo renderInfo2 = new ValueRenderInfo();
            renderInfo2.propertyRenderInfo = renderInfo;
            renderInfo2.comparativeValue = comparativeValue;

            renderInfos[index++] = renderInfo2;
         }

         return renderInfos;
      }

   }
}
