/*
 * Translates a property constraint by offering it to a fixed chain of handlers, where the first
 * handler returning a non-null map decides the result. translate first requires a property name, a
 * comparable value and a comparator, then walks the chain in order. A handler returns null to pass
 * the constraint on; an empty map is a real answer meaning no per-type result, and it also stops
 * the chain. Because name rejection comes first and a catch-all handler comes last, every later
 * handler sees only names that convert to a core property.
 */
package com.vmware.vise.data.adapters.core.translator;

import com.vmware.cis.data.internal.provider.ext.aggregated.AggregatedModelLookup;
import com.vmware.cis.data.internal.util.PropertyUtil;
import com.vmware.vise.data.adapters.core.CorePropertyConverter;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.InvalidPropertyNameException;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.query.PropertyConstraint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * Translates {@link PropertyConstraint}.
 */
public final class PropertyConstraintTranslator
      implements ConstraintTranslator<PropertyConstraint> {

   /**
    * Contract for each link of the chain: null defers to the next handler, while any map, even an
    * empty one, ends the translation.
    */
   public interface PropertyConstraintTranslationHandler {
      /**
       * Try to translate the constraint; return null if you cannot translate
       * the constraint.
       */
      Map<String, TranslationResult> tryTranslateConstraint(CoreQueryService cqs,
            PropertyConstraint constraint, Map<String, Object> queryContext);
   }

   /**
    * For removing constraints on properties that don't exist in vSphere core:
    * such constraints translate to an empty result.
    */
   private final class RejectInvalidProperties implements PropertyConstraintTranslationHandler {
      /**
       * Runs first: if the name converts to a core property it returns null so later handlers
       * decide; a conversion failure ends the chain with an empty map.
       */
      @Override
      public Map<String, TranslationResult> tryTranslateConstraint(
            CoreQueryService cqs,
            PropertyConstraint constraint,
            Map<String, Object> queryContext) {
         try {
            _propertyConverter.toCoreProperty(constraint.targetType, constraint.propertyName);
            return null;
         } catch (InvalidPropertyNameException e) {
            return Collections.emptyMap();
         }
      }
   }

   /**
    * Never returns null: it either throws or returns an empty map, so nothing after it in the
    * chain would be reached.
    */
   private final class NullHandler implements PropertyConstraintTranslationHandler {
      @Override
      public Map<String, TranslationResult> tryTranslateConstraint(CoreQueryService cqs,
            PropertyConstraint constraint,
            Map<String, Object> queryContext) {
         // Last handler in the chain: a selectable property that no other
         // handler translated is an error; otherwise the result is empty.
         String coreProperty = _propertyConverter
               .toCoreProperty(constraint.targetType, constraint.propertyName);

         // A property that can be selected but reached this handler had no handler able to filter
         // it, so the request fails loudly instead of silently matching nothing.
         if(_propertyValidator.canSelectByProperty(coreProperty)) {
            throw new UnsupportedOperationException(
                  String.format("Filtering by non-filterable property requested: %s. No result will be returned for that filter.",
                        coreProperty));
         } else {
            return Collections.emptyMap();
         }
      }
   }

   private final class AtTypeFilterHandler implements PropertyConstraintTranslationHandler {
      @Override
      public Map<String, TranslationResult> tryTranslateConstraint(
            CoreQueryService cqs,
            PropertyConstraint constraint,
            Map<String, Object> queryContext) {
         // Only @type constraints are handled here; every other property passes to the next
         // handler.
         if (!PropertyUtil.isType(constraint.propertyName)) {
            return null;
         }

         // The comparable value is used as a base type key, so any non-String value is rejected.
         if (!(constraint.comparableValue instanceof String)) {
            throw new IllegalArgumentException(
                  "PropertyConstraint for @type needs comparableValue of type String, but got: " +
                        constraint.comparableValue.getClass());
         }
         String baseTypeKey = (String) constraint.comparableValue;
         AggregatedModelOps modelOps = new AggregatedModelOps(_aggregatedModelLookup);
         Set<String> types;
         // EQUALS takes the intersection of the target type and the base type key, NOT_EQUALS the
         // difference, and every other comparator is rejected.
         switch (constraint.comparator) {
         case EQUALS:
            types =
                  modelOps.intersection(constraint.targetType, baseTypeKey);
            break;
         case NOT_EQUALS:
            types =
                  modelOps.difference(constraint.targetType, baseTypeKey);
            break;
         default:
            throw new IllegalArgumentException(
                  "PropertyConstraint for @type doesn't make sense with comparator = " +
                        constraint.comparator);
         }
         // Each resulting type maps to TranslationResult.all(), so all objects of those types
         // match; an empty type set yields an empty map, which still ends the chain.
         Map<String, TranslationResult> resultsOfType = new HashMap<>();
         for (String type : types) {
            resultsOfType.put(type, TranslationResult.all());
         }
         return resultsOfType;
      }
   }

   final private RequestPropertyValidator _propertyValidator;
   private final CorePropertyConverter _propertyConverter;
   private final AggregatedModelLookup _aggregatedModelLookup;

   /**
    * Order matters: the first non-null answer wins, so moving a handler changes which one claims a
    * constraint.
    */
   private final PropertyConstraintTranslationHandler[] _handlerChain;

   /**
    * Translates a property constraint
    *
    * @param propertyValidator to validate the access to a property.
    * @param propertyConverter to translate property names to core provider space
    * @param aggregatedModelLookup to determine baseType and derived types
    * @param accessPropertyHandler handler to deal with model-specific property access
    * @param complexPropertyHandler a handler for complex property access supported by the model.
    */
   public PropertyConstraintTranslator(
         final RequestPropertyValidator propertyValidator,
         final CorePropertyConverter propertyConverter,
         final AggregatedModelLookup aggregatedModelLookup,
         final PropertyConstraintTranslationHandler accessPropertyHandler,
         final PropertyConstraintTranslationHandler complexPropertyHandler) {

      _propertyValidator = propertyValidator;
      _propertyConverter = propertyConverter;
      _aggregatedModelLookup = aggregatedModelLookup;

      // The two handlers passed in are placed at fixed points in the chain: model-specific access
      // right after name rejection, and complex properties just before the catch-all NullHandler.
      _handlerChain = new PropertyConstraintTranslationHandler[] {
            new RejectInvalidProperties(),
            accessPropertyHandler,
            new AtTypeFilterHandler(),
            new ChildTypePropertyTranslator(propertyValidator, propertyConverter),
            new UnsetPropertyHandler(propertyConverter, propertyValidator),
            new FilterablePropertyHandler(propertyConverter, propertyValidator),
            complexPropertyHandler,
            new NullHandler()
         };

   }

   @Override
   public Map<String, TranslationResult> translate(
         final CoreQueryService cqs,
         final PropertyConstraint constraint,
         final Map<String, Object> queryContext) {
      // Checked before any handler runs, so handlers can use these fields without null checks.
      Validate.notEmpty(constraint.propertyName,
            "PropertyConstraint without propertyName");
      Validate.notNull(constraint.comparableValue,
            "PropertyConstraint without comparableValue");
      Validate.notNull(constraint.comparator,
            "PropertyConstraint without comparator");

      for (PropertyConstraintTranslationHandler handler : _handlerChain) {
         Map<String, TranslationResult> result = handler
               .tryTranslateConstraint(cqs, constraint, queryContext);
         if (result != null) {
            return result;
         }
      }

      // Reached only if every handler in the chain returns null.
      throw new UnsupportedOperationException(String.format(
            "Failed to translate PropertyConstraint[targetType = %s; property = %s; " +
                  "comparator = %s; comparableValue = %s]",
            constraint.targetType,
            constraint.propertyName,
            constraint.comparator,
            constraint.comparableValue));
   }
}
