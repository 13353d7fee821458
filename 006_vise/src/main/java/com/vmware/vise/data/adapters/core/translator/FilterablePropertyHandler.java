package com.vmware.vise.data.adapters.core.translator;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.vise.data.adapters.core.CorePropertyConverter;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.adapters.core.translator.cornercase.NamePropertyValueConverter;
import com.vmware.vise.data.query.Comparator;
import com.vmware.vise.data.query.PropertyConstraint;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler for the {@link PropertyConstraint} is using the property.
 * The type of request constraint depends on the schema info for the particular
 * core property.
 *
 * @see TranslationResult
 */
final class FilterablePropertyHandler
      implements PropertyConstraintTranslator.PropertyConstraintTranslationHandler
{
   private final Logger _logger = LoggerFactory.getLogger(PropertyConstraintTranslator.class);

   private final CorePropertyConverter _propertyConverter;
   private final RequestPropertyValidator _propertyValidator;

   FilterablePropertyHandler(CorePropertyConverter propertyConverter,
         RequestPropertyValidator propertyValidator)
   {
      assert propertyConverter != null;
      assert propertyValidator != null;

      _propertyConverter = propertyConverter;
      _propertyValidator = propertyValidator;
   }

   @Override
   public Map<String, TranslationResult> tryTranslateConstraint(
         CoreQueryService coreQueryService, PropertyConstraint propConstraint, Map<String,Object> parameters)
   {
      final String propName = _propertyConverter.toCoreProperty(
            propConstraint.targetType,
            propConstraint.propertyName);
      // Null means "not handled here", which is different from an empty map meaning "matches
      // nothing".
      if (!_propertyValidator.canFilterByProperty(propName))
      {
         // Core does not support filtering by this property.
         return null;
      }

      final QuerySchema.PropertyInfo schemaInfo = _propertyValidator.getPropertyInfo(propName);

      // Text comparators on non-string properties are left unhandled (null), so another handler
      // can try them.
      if (   !QuerySchema.PropertyType.STRING.equals(schemaInfo.getType())
          && isTextComparator(propConstraint.comparator))
      {
         // Text search comparators can be used only on string properties.
         return null;
      }

      final Object coreComparableValue;
      try
      {
         coreComparableValue = ClientSideTypeCoercer.tryToCoerce(
               propConstraint.comparableValue,
               schemaInfo.getType());
      }
      catch (IllegalArgumentException ex)
      {
         _logger.debug("Client side type coercion of the comparable value " +
               "wasn't successful: {}", propConstraint.comparableValue);
         // A value that cannot be coerced to the property's type cannot equal or order against it,
         // so the constraint matches nothing.
         return Collections.emptyMap();
      }

      Comparator comparator = propConstraint.comparator;
      // CONTAINS on the associableEntityType property of a category is
      // translated as EQUALS.
      if (propName.equals("inventoryservice:InventoryServiceCategory/associableEntityType")
            && Comparator.CONTAINS.equals(comparator))
      {
         comparator = Comparator.EQUALS;
      }

      // Put all core related logic to the method translateToCore.
      final TranslationResult queryResult = translateToCore(propName, comparator,
            coreComparableValue, schemaInfo);
      return Collections.singletonMap(propConstraint.targetType, queryResult);
   }

   /**
    * Apply core related logic for the input property constraint
    * and transform it to {@link TranslationResult}
    * based on a filter expression.
    *
    * @param coreProperty     the property path
    * @param dsComparator     ds comparator type
    * @param coreValue        result of the
    *                         {@link ClientSideTypeCoercer#tryToCoerce(Object, QuerySchema.PropertyType)}.
    * @param coreSchemaInfo   property schema info.
    */
   private TranslationResult translateToCore(String coreProperty, Comparator dsComparator,
         Object coreValue, QuerySchema.PropertyInfo coreSchemaInfo)
   {
      final PropertyPredicate.ComparisonOperator coreComparisonOperator =
            getEquivalentCoreOperator(dsComparator);

      final Object convertedValue = NamePropertyValueConverter.escapeSpecialCharacters(
            coreProperty,
            coreValue);

      final boolean isString = coreSchemaInfo.getType().equals(QuerySchema.PropertyType.STRING);

      final Filter filter;
      // Comparators with a direct core operator take this branch. TEXTUALLY_MATCHES has none and
      // reaches the default case, which throws.
      if (coreComparisonOperator != null)
      {
         // This comparator has equivalent comparator from the equivalent set operators. Apply
         // property predicate.
         final PropertyPredicate predicate = new PropertyPredicate(coreProperty,
               coreComparisonOperator, convertedValue, isString);
         filter = new Filter(Arrays.asList(predicate));
      }
      else
      {
         // Process text operators, that do not have equal ones in the Core.
         switch (dsComparator)
         {
         case STARTS_WITH:
         case ENDS_WITH:
            // Starts and ends with comparators are applied with like property predicate with
            // a wildcard suffix or prefix; the string flag of the property is passed on.
            filter = convertToStringMatchingFilter(coreProperty, dsComparator, convertedValue, isString);
            break;
         case CONTAINS:
            // Contains text operator passes the string flag of the property on.
            filter = convertToStringMatchingFilter(coreProperty, dsComparator, convertedValue, isString);
            break;
         default:
            throw new UnsupportedOperationException("Unsupported comparator: " + dsComparator);
         }
      }

      // A null filter comes from an empty or all-wildcard search term, which constrains nothing,
      // so all instances match.
      return filter == null ? TranslationResult.all() : TranslationResult.filter(filter);
   }

   private static  PropertyPredicate.ComparisonOperator getEquivalentCoreOperator(
         Comparator comparator)
   {
      switch (comparator)
      {
      case EQUALS:
         return PropertyPredicate.ComparisonOperator.EQUAL;
      case NOT_EQUALS:
         return PropertyPredicate.ComparisonOperator.NOT_EQUAL;
      case GREATER:
         return PropertyPredicate.ComparisonOperator.GREATER;
      case GREATER_OR_EQUALS:
         return PropertyPredicate.ComparisonOperator.GREATER_OR_EQUAL;
      case SMALLER:
         return  PropertyPredicate.ComparisonOperator.LESS;
      case SMALLER_OR_EQUALS:
         return PropertyPredicate.ComparisonOperator.LESS_OR_EQUAL;
      default:
         return null;
      }
   }

   private static Filter convertToStringMatchingFilter(String coreProperty,
         Comparator comparator, Object valueToMatch, boolean isString)
   {
      // Text matching requires a String after coercion; anything else throws
      // IllegalArgumentException.
      Validate.isTrue(valueToMatch instanceof String,
            String.format(
                  "Comparator %s  expects comparablueValue of type String, but got %s",
                  comparator.name(),
                  valueToMatch.getClass().getName()));

      final String stringValue = (String) valueToMatch;
      // Empty search condition - no filter to apply.
      if (stringValue.isEmpty())
      {
         return null;
      }

      if (comparator == Comparator.STARTS_WITH)
      {
         // Startswith comparator. Escapes the value to be treated literally as prefix then
         // add "*" at the end.
         String newValue = TextSearchTools.escapeTermForLiteralMatch(stringValue) + "*";
         return matchFilter(coreProperty, newValue, isString);
      }
      else if (comparator == Comparator.ENDS_WITH)
      {
         // Endswith comparator. Escapes the value to be treated literally as suffix then
         // add "*" at the beginning
         String newValue = "*" + TextSearchTools.escapeTermForLiteralMatch(stringValue);
         return matchFilter(coreProperty, newValue, isString);
      }

      assert(comparator == Comparator.CONTAINS);

      // The escaping for contains is different.
      final String newValue = escapeForContainsMatching(stringValue);
      // In case newValue contains only * characters skip filter.
      if (StringUtils.strip(newValue, "*").isEmpty())
      {
         return null;
      }
      return matchFilter(coreProperty, newValue, isString);
   }

   /**
    * Escapes the wildcards of the base search term so it is treated literally
    * and surrounds it with leading and/or trailing "*" wildcards.
    */
   private static String escapeForContainsMatching(String input)
   {
      assert(input != null);

      // Start with escaping the value of the string whit "*" wildcards.
      final TextSearchTools.SearchTermWildcardInfo wildcardInfo = TextSearchTools.getSearchTermWildcardInfo(input);
      String ret = TextSearchTools.escapeWilcards(wildcardInfo.getBaseTerm());
      // Leading wildcard, unless only a trailing one was given.
      if (wildcardInfo.hasLeadingWildcard() || !wildcardInfo.hasTrailingWildcard())
      {
         ret = "*" + ret;
      }
      // Trailing wildcard, unless only a leading one was given.
      if (wildcardInfo.hasTrailingWildcard() || !wildcardInfo.hasLeadingWildcard())
      {
         ret = ret + "*";
      }

      return ret;
   }

   private static Filter matchFilter(String coreProperty, String matchValue, final boolean isString) {
      final PropertyPredicate predicate = new PropertyPredicate(
            coreProperty,
            PropertyPredicate.ComparisonOperator.LIKE,
            matchValue,
            isString);
      // The single LIKE predicate is wrapped in an AND filter, which makes the operator irrelevant
      // for one predicate.
      return new Filter(Arrays.asList(predicate), LogicalOperator.AND);
   }

   private boolean isTextComparator(Comparator comparator)
   {
      switch (comparator)
      {
      case STARTS_WITH:
      case ENDS_WITH:
      case CONTAINS:
      case TEXTUALLY_MATCHES:
         // These are the comparators rejected for non-string properties in tryTranslateConstraint.
         return true;
      default:
         return false;
      }
   }
}
