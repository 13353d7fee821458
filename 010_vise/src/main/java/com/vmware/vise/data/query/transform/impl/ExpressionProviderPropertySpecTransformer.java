/*
 * Rewrites a `ResourceSpec` so that properties served by expression providers are replaced with
 * the properties those providers read. For each `PropertySpec`, `transformPropertySpec` finds
 * provider methods per property name and gathers the `PropertySpec`s each method carries. Those of
 * the spec's own type are merged into one spec in place of the expression property names. Those of
 * other types are returned separately. `transform` keeps same-type specs on a new `ResourceSpec`
 * with the original constraint. It groups other-type specs by type into extra constraint-free
 * `ResourceSpec`s placed after the main one. Input with no property specs or with a relational
 * constraint is returned unchanged as a one-element list.
 */
package com.vmware.vise.data.query.transform.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.provider.ExpressionProviderLookup;
import com.vmware.vise.data.query.provider.ExpressionProviderMethod;
import com.vmware.vise.data.query.provider.ExpressionProviderUtil;
import com.vmware.vise.data.query.transform.Transformer;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes all the {@link PropertySpec}s included in a {@link ResourceSpec}s and
 * collects all of them annotated with {@link ExpressionProvider}.
 * Provides {@link PropertySpec} arrangement and separation using the specified {@link Constraint}.
 * If there's no changes to be made returns original unchanged {@link ResourceSpec}s list.
 * Otherwise produces a list of split and/or new {@link ResourceSpec}s containing the requested {@link Expression}s.
 *
 */
public final class ExpressionProviderPropertySpecTransformer implements Transformer<ResourceSpec, List<ResourceSpec>> {

   private static final Logger _logger =
         LoggerFactory.getLogger(ExpressionProviderPropertySpecTransformer.class);

   private final ExpressionProviderLookup _expressionProviderLookup;

   public ExpressionProviderPropertySpecTransformer(
         ExpressionProviderLookup expressionProviderLookup) {
      _expressionProviderLookup = expressionProviderLookup;
   }

   @Override
   public Result<List<ResourceSpec>> transform(ResourceSpec resourceSpec) {
      if (resourceSpec == null ||
            ArrayUtil.isNullOrEmpty(resourceSpec.propertySpecs)) {
         // A null `resourceSpec` still yields a one-element list, whose single element is null,
         // flagged as unchanged.
         return new Result<List<ResourceSpec>>(
               new ArrayList<>(Arrays.asList(resourceSpec)), false);
      }

      // Constraints containing relations are not rewritten; the spec is returned unchanged.
      if (ExpressionProviderUtil.checkForRelationalConstraint(resourceSpec.constraint)) {
         return new Result<>(
               new ArrayList<>(Arrays.asList(resourceSpec)), false);
      }

      boolean isChanged = false;
      List<ResourceSpec> result = new ArrayList<>();

      // Mutable copy, so removals and additions never touch the caller's array.
      List<PropertySpec> configuredPropertySpec = new ArrayList<>(
            Arrays.asList(resourceSpec.propertySpecs));

      // Collects, per foreign type, the property specs that providers need from that type, across
      // all of the input's property specs.
      Map<String, List<PropertySpec>> externalPropertySpecsByMainType = new HashMap<>();

      for (PropertySpec ps : resourceSpec.propertySpecs) {
         List<PropertySpec> externalPropertySpecs = transformPropertySpec(
               resourceSpec.constraint, ps);

         // An empty list means none of this spec's properties has a provider, so the spec is kept
         // as is. A non-empty list always starts with the rebuilt same-type spec.
         if (!ArrayUtil.isNullOrEmpty(externalPropertySpecs)) {
            // `remove` drops the first element equal to `ps`, and the rebuilt specs are appended
            // at the end of the list.
            configuredPropertySpec.remove(ps);
            isChanged = true;
            for (PropertySpec pSpec : externalPropertySpecs) {
               // Specs whose type equals the original spec's type, including the rebuilt one, stay
               // with the main resource spec. The rest are grouped under their own type.
               if (Objects.equals(pSpec.type, ps.type)) {
                  configuredPropertySpec.add(pSpec);
               } else {
                  List<PropertySpec> foundPropSpecs = externalPropertySpecsByMainType.get(pSpec.type);
                  if (foundPropSpecs == null) {
                     foundPropSpecs = new ArrayList<>();
                  }
                  foundPropSpecs.add(pSpec);
                  externalPropertySpecsByMainType.put(pSpec.type, foundPropSpecs);
               }
            }
         }
      }

      ResourceSpec tmpResourceSpec = resourceSpec;
      // A new `ResourceSpec` is built only when something changed; otherwise the caller's instance
      // is returned as the first element.
      if (isChanged) {
         // propertySpecs have changed
         tmpResourceSpec = new ResourceSpec();
         tmpResourceSpec.constraint = resourceSpec.constraint;
         tmpResourceSpec.propertySpecs = configuredPropertySpec.toArray(
               new PropertySpec[configuredPropertySpec.size()]);
      }
      // The main resource spec is always the first element of the result.
      result.add(tmpResourceSpec);

      if (externalPropertySpecsByMainType.size() > 0) {
         // add new resource specs to the query execution
         Set<String> types = externalPropertySpecsByMainType.keySet();
         for (String type : types) {
            List<PropertySpec> tmpPs = externalPropertySpecsByMainType.get(type);
            if (ArrayUtil.isNullOrEmpty(tmpPs)) {
               continue;
            }
            PropertySpec[] newPropertySpecs = tmpPs.toArray(new PropertySpec[tmpPs.size()]);

            ResourceSpec newResourceSpec = new ResourceSpec();
            // Extra resource specs carry no constraint. Their order follows `HashMap` iteration,
            // not input order.
            newResourceSpec.constraint = null;
            newResourceSpec.propertySpecs = newPropertySpecs;
            result.add(newResourceSpec);
         }
      }

      return new Result<List<ResourceSpec>>(result, isChanged, null);
   }


   /**
    * Returns an empty list for a null spec or when no provider is found. Otherwise the first
    * element is the spec's rebuilt same-type spec, followed by specs for other types.
    */
   private List<PropertySpec> transformPropertySpec(Constraint constraint, PropertySpec propertySpec) {
      if (propertySpec == null) {
         return new ArrayList<>();
      }
      List<PropertySpec> result = new ArrayList<>();
      Map<String, ExpressionProviderMethod<? extends Annotation>> providedExpressions =
            getExpressionsByPropertySpec(constraint, propertySpec);
      // A null map comes from `getExpressionsByPropertySpec` when neither the spec nor the
      // constraint supplies a type, or the spec has no names. So `specType` is non-empty past this
      // point.
      if (providedExpressions == null || providedExpressions.size() == 0) {
         return new ArrayList<>();
      }

      Map<String, List<PropertySpec>> externalPropertySpecs = new HashMap<>();
      String specType = propertySpec.type;
      if (StringUtil.isNullOrEmpty(specType) && constraint != null) {
         specType = constraint.targetType;
      }

      Set<String> providedExpressionKeys = providedExpressions.keySet();
      Set<String> allProperties = new HashSet<>();
      for (String propName : providedExpressionKeys) {
         ExpressionProviderMethod<? extends Annotation> expressionProviderMethod =
               providedExpressions.get(propName);

         // The `PropertySpec` structures carried by the provider method; a method without any is
         // skipped.
         List<PropertySpec> tmpList =
               expressionProviderMethod.getStructuresOfType(PropertySpec.class);
         if (ArrayUtil.isNullOrEmpty(tmpList)) {
            continue;
         }
         List<PropertySpec> foundExternalIds = new ArrayList<PropertySpec>();
         for (PropertySpec ps : tmpList) {
            // Names of same-type specs are pooled into one set. Specs of other types are kept
            // under the expression property they serve.
            if (specType.equals(ps.type)) {
               allProperties.addAll(Arrays.asList(ps.propertyNames));
            } else {
               foundExternalIds.add(ps);
            }
         }
         if (!ArrayUtil.isNullOrEmpty(foundExternalIds)) {
            externalPropertySpecs.put(propName, foundExternalIds);
         }
      }

      // rearrange properties
      Set<String> configuredSpecifiedProperties =
            new LinkedHashSet<>(Arrays.asList(propertySpec.propertyNames));

      // Expression names are swapped out only when at least one same-type property was found. If a
      // provider depends only on other types, its own name stays in the list. The `LinkedHashSet`
      // keeps the caller's order and drops duplicates. For example, [name, health], with health
      // needing [state, alarm], becomes [name, state, alarm]. The order of added names follows
      // `HashSet` iteration.
      if (allProperties.size() > 0) {
         configuredSpecifiedProperties.removeAll(providedExpressionKeys);
         configuredSpecifiedProperties.addAll(allProperties);
      }

      // create and add PropertySpec with all native properties
      PropertySpec nonExpressionPropertySpec = new PropertySpec();
      // The original type (possibly empty) is kept, so `transform`'s type comparison keeps this
      // spec with the main resource spec.
      nonExpressionPropertySpec.type = propertySpec.type;
      nonExpressionPropertySpec.propertyNames = configuredSpecifiedProperties.toArray(
            new String[configuredSpecifiedProperties.size()]);
      result.add(nonExpressionPropertySpec);

      // found external properties to be added to the result list
      if (externalPropertySpecs != null && externalPropertySpecs.size() > 0) {
         Set<String> pPropertyNames = externalPropertySpecs.keySet();
         for (String property : pPropertyNames) {
            result.addAll(externalPropertySpecs.get(property));
         }
      }

      return result;
   }

   /**
    * Maps each property name that has a provider to its method. A repeated name overwrites its own
    * entry. Returns null, after logging a warning, when the type or names are missing.
    */
   private Map<String, ExpressionProviderMethod<? extends Annotation>> getExpressionsByPropertySpec(
         Constraint constraint, PropertySpec propertySpec) {
      ValidationUtil.paramsNotNull(propertySpec);
      Map<String, ExpressionProviderMethod<? extends Annotation>> expressionByPropertyName =
            new HashMap<String, ExpressionProviderMethod<? extends Annotation>>();

      String type = propertySpec.type;
      // An untyped property spec falls back to the constraint's target type.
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
            expressionByPropertyName.put(propertyName, expressionProviderMethod);
         }
      }

      return expressionByPropertyName;
   }

   private ExpressionProviderMethod<? extends Annotation> getExpressionProviderMethod(
         String targetType, String propertyName) {

      // get the expression provider method for the specific type and its property
      return _expressionProviderLookup.getExpressionProviderMethodForProperty(
            targetType, propertyName);
   }

}
