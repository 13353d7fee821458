/*
 * Computes values for expression-provided properties in query results. The input pairs the main
 * `ResourceSpec` with its `ResultSet`, together with extra `ResultSet`s holding data the providers
 * depend on. Provider methods are found for every requested property. The extra result items not
 * already in the main set are gathered and handed to one `ResultExpressionFactory`. For each main
 * item, each method is invoked, and its constraint and `PropertyExpression` annotation are turned
 * into an `Expression` and evaluated. The resulting `PropertyValue`s form a new `ResultItem`. The
 * output list is index-aligned with the main items, holding null where an item got no value.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.expression.Expression;
import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryInternal;
import com.vmware.vise.data.query.provider.ExpressionProviderLookup;
import com.vmware.vise.data.query.provider.ExpressionProviderMethod;
import com.vmware.vise.data.query.provider.ExpressionProviderUtil;
import com.vmware.vise.data.query.provider.annotation.PropertyExpression;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for evaluating {@link ResultItem}s in the result of a {@link Query}.
 * Takes as an input an a pair of {@link ResourceSpec}, one property of the complete
 * {@link ResourceSpec} and property of the resource spec containing ExpressionProvider,
 * and corresponding {@link ResultSet} for this {@link ResourceSpec},
 * and a list of {@link ResultSet}s needed as a supplementary source of data.
 *
 */
public final class ExpressionProviderResultTransformer
implements Transformer<Pair<Pair<ResourceSpec, ResultSet>, List<ResultSet>>, List<ResultItem>> {

   private static final Logger _logger =
         LoggerFactory.getLogger(ExpressionProviderResultTransformer.class);

   private final DataServiceExtensionRegistryInternal _dataServiceExtensionRegistry;
   private final ObjectModelProviderRegistryInternal _objectModelProviderRegistry;
   private final ExpressionProviderLookup _expressionProviderLookup;

   public ExpressionProviderResultTransformer(
         DataServiceExtensionRegistryInternal dataServiceExtensionRegistry,
         ObjectModelProviderRegistryInternal objectModelProviderRegistry,
         ExpressionProviderLookup expressionProviderLookup) {
      _dataServiceExtensionRegistry = dataServiceExtensionRegistry;
      _objectModelProviderRegistry = objectModelProviderRegistry;
      _expressionProviderLookup = expressionProviderLookup;
   }

   @Override
   public Result<List<ResultItem>> transform(
         Pair<Pair<ResourceSpec, ResultSet>, List<ResultSet>> input) {

      // Any missing part of the input, or a main result set without items, yields an empty list
      // flagged as unchanged.
      if (input == null ||
            input.first == null ||
            input.first.first == null ||
            input.first.first.constraint == null ||
            ArrayUtil.isNullOrEmpty(input.first.first.propertySpecs) ||
            ArrayUtil.isNullOrEmpty(input.first.second.items)) {
         return new Result<>(new ArrayList<>(), false);
      }

      // Constraints containing relations are not evaluated here, matching the property-spec
      // transformer, which leaves such specs unsplit.
      if (ExpressionProviderUtil.checkForRelationalConstraint(input.first.first.constraint)) {
         return new Result<>(new ArrayList<>(), false);
      }


      ResourceSpec mainResourceSpec = input.first.first;
      ResultSet mainResultSet = input.first.second;

      List<ResultItem> result = new ArrayList<>();
      boolean isChanged = false;
      // Provider methods for every requested property across all property specs. An empty list
      // means there is nothing to compute.
      List<ExpressionProviderMethod<? extends Annotation>> invokableExpressionProviderMethods =
            getExpressionsByPropertySpec(
                  mainResourceSpec.constraint, mainResourceSpec.propertySpecs);

      if (ArrayUtil.isNullOrEmpty(invokableExpressionProviderMethods)) {
         return new Result<>(new ArrayList<ResultItem>(), false);
      }

      // List form of the main items for the `contains` checks below, which rely on
      // `ResultItem.equals`.
      List<ResultItem> mainResultItems =
            new ArrayList<>(Arrays.asList(mainResultSet.items));

      List<ResultSet> additionalResultSets = input.second;
      List<ResultItem> alreadyExposedResultItems = new ArrayList<>();
      // Extra items are deduplicated by `equals` and exclude anything already in the main result
      // set, so the factory sees each supplementary item once.
      if (!ArrayUtil.isNullOrEmpty(additionalResultSets)) {
         for (ResultSet tmpResultSet : additionalResultSets) {
            ResultItem[] items = tmpResultSet.items;
            if (!ArrayUtil.isNullOrEmpty(items)) {
               for (ResultItem item : items) {
                  // the main ResultItems must not be added,
                  // because they are categorized by the ResultExpressionFactory
                  // as "standard declarative items"
                  if (item != null &&
                        !mainResultItems.contains(item) &&
                        !alreadyExposedResultItems.contains(item)) {
                     alreadyExposedResultItems.add(item);
                  }
               }
            }
         }
      }

      // One factory, built over the supplementary items, is shared by every main item and every
      // provider method.
      ResultExpressionFactory resultExpressionFactory =
            new ResultExpressionFactory(
                  _dataServiceExtensionRegistry,
                  _objectModelProviderRegistry,
                  alreadyExposedResultItems);

      ResultItem resultItem = null;
      for (ResultItem item : mainResultSet.items) {
         List<PropertyValue> propertyValues = new ArrayList<>();

         for (ExpressionProviderMethod<? extends Annotation> expressionProviderMethod : invokableExpressionProviderMethods) {
            // Each provider method is invoked once per main item; a null result contributes no
            // value for that item.
            Object expressionProviderResult = expressionProviderMethod.invokeForType(Constraint.class);

            if (expressionProviderResult != null) {
               Object annotation = expressionProviderMethod.getExpressionDescriptor();

               // Only `PropertyExpression` descriptors produce values; other descriptor kinds are
               // skipped.
               if (annotation instanceof PropertyExpression) {
                  PropertyValue propertyValue = buildPropertyValueFromPropertyExpression(
                        resultExpressionFactory,
                        (PropertyExpression) annotation,
                        (Constraint) expressionProviderResult,
                        item);
                  if (propertyValue != null) {
                     propertyValues.add(propertyValue);
                  }
               }
            }
         }

         if (!ArrayUtil.isNullOrEmpty(propertyValues)) {
            // The new item holds only the expression-computed properties, sharing the source
            // item's resource object and `currentGenerations`.
            resultItem = new ResultItem();
            resultItem.resourceObject = item.resourceObject;
            resultItem.properties =
                  propertyValues.toArray(new PropertyValue[propertyValues.size()]);
            resultItem.currentGenerations = item.currentGenerations;

            isChanged = true;
         } else {
            // A null entry keeps the result list aligned by index with `mainResultSet.items`.
            resultItem = null;
         }
         result.add(resultItem);
      }

      isChanged = !result.isEmpty() && isChanged;

      return new Result<>(result, isChanged, null);
   }

   private PropertyValue buildPropertyValueFromPropertyExpression(
         ResultExpressionFactory resultExpressionFactory,
         PropertyExpression expression, Constraint constraint, ResultItem item) {

      Expression resultExpression =
            resultExpressionFactory.buildExpression(constraint, expression, item);
      if (resultExpression == null) {
         return null;
      }

      Object expressionResult = null;

      PropertyValue propertyValue = null;
      try {
         propertyValue = new PropertyValue();
         propertyValue.propertyName = expression.property();
         // A single `@resourceId` target property takes the item's own resource object as the
         // value and skips evaluation.
         if (!ArrayUtil.isNullOrEmpty(expression.targetProperty()) &&
               expression.targetProperty().length == 1 &&
               expression.targetProperty()[0].equals("@resourceId")) {
            // special case handling for resourceId
            expressionResult = item.resourceObject;
         } else {
            expressionResult = resultExpression.evaluate();
         }
         propertyValue.value = expressionResult;
         propertyValue.resourceObject = item.resourceObject;
      } catch (Exception e) {
         _logger.warn("Error has occurred while transforming result expression!", e);
         propertyValue = null;
      }

      return propertyValue;
   }

   /**
    * Flattens the provider methods of every property spec into one list, in spec order and then
    * name order. Specs that return null or no methods add nothing.
    */
   private List<ExpressionProviderMethod<? extends Annotation>> getExpressionsByPropertySpec(
         Constraint constraint, PropertySpec[] propertySpecs) {
      List<ExpressionProviderMethod<? extends Annotation>> expressions =
            new ArrayList<ExpressionProviderMethod<? extends Annotation>>();

      if (!ArrayUtil.isNullOrEmpty(propertySpecs)) {
         for (PropertySpec ps : propertySpecs) {
            List<ExpressionProviderMethod<? extends Annotation>> expressionProviderMethods =
                  getExpressionsByPropertySpec(constraint, ps);

            if (!ArrayUtil.isNullOrEmpty(expressionProviderMethods)) {
               expressions.addAll(expressionProviderMethods);
            }
         }
      }

      return expressions;
   }

   /**
    * Collects the provider method of each property name that has one, keeping duplicates if a name
    * repeats. Returns null, after logging a warning, when the type or names are missing. An
    * untyped spec uses the constraint's target type.
    */
   private List<ExpressionProviderMethod<? extends Annotation>> getExpressionsByPropertySpec(
         Constraint constraint, PropertySpec propertySpec) {
      ValidationUtil.paramsNotNull(propertySpec);
      List<ExpressionProviderMethod<? extends Annotation>> expressions =
            new ArrayList<ExpressionProviderMethod<? extends Annotation>>();

      String type = propertySpec.type;
      if (StringUtil.isNullOrEmpty(type) && constraint != null) {
         type = constraint.targetType;
      }
      String[] properties = propertySpec.propertyNames;

      if (StringUtil.isNullOrEmpty(type) || ArrayUtil.isNullOrEmpty(properties)) {
         _logger.warn("Not complete data provided, either type or property is missing, transformation will be skipped!");
         return null;
      }

      for (String propertyName : properties) {
         ExpressionProviderMethod<? extends Annotation> expressionProviderMethod =
               getExpressionProviderMethod(type, propertyName);
         if (expressionProviderMethod != null) {
            expressions.add(expressionProviderMethod);
         }
      }

      return expressions;
   }

   private ExpressionProviderMethod<? extends Annotation> getExpressionProviderMethod(
         String targetType, String propertyName) {

      // get the expression provider method for the specific type and its property
      return _expressionProviderLookup.getExpressionProviderMethodForProperty(
            targetType, propertyName);
   }
}
