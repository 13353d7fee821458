package com.vmware.vise.data.adapters.core.translator;

import com.vmware.cis.data.api.Filter;
import com.vmware.cis.data.api.LogicalOperator;
import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.internal.provider.ext.aggregated.AggregatedModelLookup;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.adapters.core.CorePropertyConverter;
import com.vmware.vise.data.adapters.core.CoreQueryService;
import com.vmware.vise.data.adapters.core.ReferenceConverter;
import com.vmware.vise.data.adapters.core.RequestPropertyValidator;
import com.vmware.vise.data.adapters.core.translator.cornercase.RelationalConstraintSpecialCases;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyConstraint;
import com.vmware.vise.data.query.RelationalConstraint;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregator & dispatcher to constraint translators.
 *
 */
public final class ConstraintTranslatorDispatcher
      implements TranslatorResolver, ConstraintTranslator<Constraint>
{
   /**
    * Resolves the translator for each constraint type and also serves as the fallback translator.
    * It handles ObjectIdentityConstraint, plain Constraint and unknown types itself.
    */
   private static final Logger _logger = LoggerFactory
         .getLogger(ConstraintTranslatorDispatcher.class);
   private final RequestPropertyValidator _propertyValidator;
   private final ConstraintTranslator<RelationalConstraint> _relationalConstraintTranslator;
   private final ConstraintTranslator<CompositeConstraint> _compositeConstraintTranslator;
   private final ConstraintTranslator<PropertyConstraint> _propertyConstraintTranslator;
   private final CoreResourceModelResolver _resourceModelResolver;

   public ConstraintTranslatorDispatcher(
         RequestPropertyValidator propertyValidator,
         CorePropertyConverter propertyConverter,
         CoreResourceModelResolver resourceModelResolver,
         AggregatedModelLookup aggregatedModelLookup,
         RelationshipRegistry relationshipRegistry)
   {
      Validate.notNull(propertyValidator, "propertyValidator");
      Validate.notNull(relationshipRegistry, "relationshipRegistry");

      _propertyValidator = propertyValidator;
      // Relational constraints go through RelationalConstraintSpecialCases, which receives both
      // this dispatcher and the general relational translator. Here, this is handed to the
      // sub-translators before _resourceModelResolver is assigned, so none of them may call back
      // into the dispatcher from its constructor.
      _relationalConstraintTranslator = new RelationalConstraintSpecialCases(
            this,
            new RelationalConstraintTranslator(
                  this,
                  _propertyValidator,
                  propertyConverter,
                  resourceModelResolver,
                  aggregatedModelLookup,
                  relationshipRegistry
            ));
      // The composite translator gets this dispatcher as its resolver, so nested constraints of
      // any kind are routed back through getTranslator.
      _compositeConstraintTranslator = new CompositeConstraintTranslator(
            this,
            _propertyValidator,
            aggregatedModelLookup,
            resourceModelResolver);
      _propertyConstraintTranslator = new PropertyConstraintTranslator(
            _propertyValidator,
            propertyConverter,
            aggregatedModelLookup,
            // text search translator
            new TextSearchConstraintTranslator(this),
            // client side filter fallback
            new ClientSideFiltering(
                  _propertyValidator,
                  propertyConverter,
                  resourceModelResolver)
      );
      _resourceModelResolver = resourceModelResolver;
   }

   // Allows dynamic return type resolution to the most suited constraint
   // translator.
   @Override
   public <T extends Constraint> ConstraintTranslator<T> getTranslator(T constraint)
   {
      final ConstraintTranslator<T> translator;
      // resolve the most suited translator for the constraint
      if (constraint instanceof CompositeConstraint)
      {
         // The unchecked casts hold because each branch returns the translator whose constraint
         // type was just checked with instanceof, and T is that type or a subtype of it.
         @SuppressWarnings("unchecked")
         final ConstraintTranslator<T> compositeConstraintDispatcher =
               (ConstraintTranslator<T>) _compositeConstraintTranslator;
         translator = compositeConstraintDispatcher;
      }
      else if (constraint instanceof RelationalConstraint)
      {
         @SuppressWarnings("unchecked")
         final ConstraintTranslator<T> relationalConstraintDispatcher =
               (ConstraintTranslator<T>) _relationalConstraintTranslator;
         translator = relationalConstraintDispatcher;
      }
      else if (constraint instanceof PropertyConstraint)
      {
         @SuppressWarnings("unchecked")
         final ConstraintTranslator<T> propertyConstraintDispatcher =
               (ConstraintTranslator<T>) _propertyConstraintTranslator;
         translator = propertyConstraintDispatcher;
      }
      else
      {
         // Every other type resolves to this dispatcher, so translate below must handle it or
         // return empty.
         @SuppressWarnings("unchecked")
         final ConstraintTranslator<T> selfDispatcher = (ConstraintTranslator<T>) this;
         translator = selfDispatcher;
      }
      return translator;
   }

   // Interface ConstraintTranslator :
   @Override
   public Map<String, TranslationResult> translate(CoreQueryService coreQueryService,
         Constraint dsConstraint, Map<String, Object> parameters)
   {
      if (dsConstraint instanceof ObjectIdentityConstraint)
      {
         // constraint might contain core vmodlRef
         return translateObjIdConstraint((ObjectIdentityConstraint) dsConstraint);
      }

      // This is an exact-class check. Only a bare Constraint means "all instances of targetType",
      // and unknown subclasses fall through to the warning.
      if (dsConstraint.getClass().equals(Constraint.class))
      {
         // all core adapter instances of the resource type are desired
         return translateResTypeConstraint(dsConstraint);
      }

      // An unknown type is treated as matching nothing rather than raising an error.
      _logger.warn("Constraint type is unknown to Data Service: {}",
            dsConstraint.getClass());

      // return empty result
      return Collections.emptyMap();
   }

   private Map<String, TranslationResult> translateResTypeConstraint(
         Constraint dsConstraint) {
      final String resourceType = dsConstraint.targetType;
      if (isResourceTypeSupported(resourceType)) {
         // if resource type if not supported then fallback to empty result.
         return Collections.singletonMap(resourceType, TranslationResult.all());
      }
      return Collections.emptyMap();
   }

   /**
    * Creates a filter based on an {@link ObjectIdentityConstraint}.
    * Returns empty result if the constraint target is not supported by the provider.
    */
   private Map<String, TranslationResult> translateObjIdConstraint(ObjectIdentityConstraint dsConstraint)
   {
      assert dsConstraint != null;

      // A null target throws, while an unconvertible or unsupported target only yields an empty
      // map.
      Validate.notNull(dsConstraint.target);

      final Object modelKey = tryConvertToCoreModelKey(dsConstraint.target);
      final String resourceType = tryGetResourceObjectType(dsConstraint.target);

      if (modelKey == null || resourceType == null || !isResourceTypeSupported(resourceType))
      {
         return Collections.emptyMap();
      }

      // An identity constraint becomes a single @modelKey equality filter on the target's resource
      // type.
      final PropertyPredicate predicate = new PropertyPredicate(
            "@modelKey",
            PropertyPredicate.ComparisonOperator.EQUAL,
            modelKey);
      final Filter filter = new Filter(Collections.singletonList(predicate), LogicalOperator.AND);
      return Collections.singletonMap(resourceType, TranslationResult.filter(filter));
   }

   private boolean isResourceTypeSupported(String resourceType) {
      String model;
      try {
         // determine default model
         model = _resourceModelResolver.getDefaultModel(resourceType);
      } catch (UnsupportedOperationException ex) {
         // UnsupportedOperationException from getDefaultModel means the resolver does not know the
         // type, which is reported as unsupported.
         return false;
      }

      // if resource type (default model) is unsupported
      return _propertyValidator.isModelSupported(model);
   }

   /**
    * Safely call the {@link ReferenceConverter#toCoreModelKey(Object)}
    * and absorb the anticipated malformed input exceptions.
    *
    * @param vmodlRef any object, which is not null
    * @return output of the {@link ReferenceConverter#toCoreModelKey(Object)} or null, if
    * unknown type input is passed.
    */
   private static Object tryConvertToCoreModelKey(Object vmodlRef)
   {
      try
      {
         return ReferenceConverter.toCoreModelKey(vmodlRef);
      }
      catch (UnsupportedOperationException | IllegalArgumentException ex)
      {
         return null;
      }
   }

   /**
    * Safely call the {@link ReferenceConverter#getResourceObjectType(Object)}
    * and absorb the anticipated malformed input exceptions.
    *
    * @param vmodlRef any object, which is not null
    * @return output of the {@link ReferenceConverter#getResourceObjectType(Object)} or null, if
    * unknown type input is passed.
    */
   private static String tryGetResourceObjectType(Object vmodlRef)
   {
      try
      {
         // Only UnsupportedOperationException is absorbed here, while tryConvertToCoreModelKey
         // also absorbs IllegalArgumentException.
         return ReferenceConverter.getResourceObjectType(vmodlRef);
      }
      catch (UnsupportedOperationException ex)
      {
         return null;
      }
   }
}
