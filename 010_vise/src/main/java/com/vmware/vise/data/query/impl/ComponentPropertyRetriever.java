/*
 * Expands a set of requested property names into the properties they are computed from, asking the
 * registry in the one field which providers serve the given type and names. Providers that wrap a
 * bean contribute names from the ComponentProperties annotation on their matching methods. Other
 * providers contribute the computed properties listed in the type infos the registry reports for
 * them. The two resulting maps are merged, each property that has components is replaced by them,
 * and the method calls itself on the result until no provider or component information is found.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.ComponentProperties;
import com.vmware.vise.data.query.ComputedPropertyInfo;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.util.IdentityHashSet;
import com.vmware.vise.util.StringUtil;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Retrieves component properties for a given property - both from
 * a {@link PropertyProviderBean} or from a 
 * {@link PropertyProviderAdapter}
 * 
 */
public final class ComponentPropertyRetriever {

   /**
    * Shared set returned whenever the requested names are null.
    */
   private static final Set<String> EMPTY_PROPERTIES = new HashSet<>(0);

   private final DataServiceExtensionRegistryInternal _dataAdapterRegistry;

   public ComponentPropertyRetriever(
         DataServiceExtensionRegistryInternal dataAdapterRegistry) {
      this._dataAdapterRegistry = dataAdapterRegistry;
   }

   /**
    * Get component properties for given propertyNames & type
    * 
    */
   public Set<String> getComponentProperties(String type,
         Set<String> propertyNames) {
      // A null request yields the empty set, while a blank type or empty name set is returned as
      // given.
      if (propertyNames == null) {
         return EMPTY_PROPERTIES;
      }

      if (StringUtil.isNullOrEmpty(type) || propertyNames.isEmpty()) {
         return propertyNames;
      }

      // No matching providers means nothing left to expand, which is also how the recursion
      // normally stops.
      Collection<PropertyProviderInfo> pProviderInfos = this._dataAdapterRegistry
            .getPropertyProviders(type, propertyNames);
      if (pProviderInfos.isEmpty()) {
         return propertyNames;
      }

      // Identity sets keep each provider object once, even if it was reported for several names,
      // whatever its equals method says.
      Set<PropertyProviderBean> pProviderBeans = new IdentityHashSet<>();
      Set<PropertyProviderAdapter> pProviderAdapters = new IdentityHashSet<>();

      for (PropertyProviderInfo pProviderInfo : pProviderInfos) {
         final Object pProvider = pProviderInfo.propertyProvider;

         // Service adapters are unwrapped to their bean so its annotated methods can be read; any
         // other provider is cast to PropertyProviderAdapter.
         if (pProvider instanceof ServicePropertyProviderAdapter) {
            ServicePropertyProviderAdapter servicePropertyProviderAdapter = (ServicePropertyProviderAdapter) pProvider;
            pProviderBeans.add(servicePropertyProviderAdapter
                  .getPropertyProvider());
         } else {
            pProviderAdapters.add((PropertyProviderAdapter) pProvider);
         }
      }

      Map<String, Set<String>> propertyToComponentProperties = new HashMap<>();
      // Adapter entries are added second, so they win over bean entries for the same property
      // name.
      propertyToComponentProperties
            .putAll(getComponentPropertiesFromPropertyBeans(propertyNames,
                  pProviderBeans));
      propertyToComponentProperties
            .putAll(getComponentPropertiesFromPropertyAdapters(propertyNames,
                  pProviderAdapters));

      // None of the requested names has component information, so the set is already fully
      // expanded.
      if (propertyToComponentProperties.isEmpty()) {
         return propertyNames;
      }

      // For names {a, b} with a mapped to {x, y}, the merged set is {b, x, y}, and the recursive
      // call then expands x and y in turn.
      Set<String> allComponentProperties = mergeComponentProperties(
            propertyNames, propertyToComponentProperties);

      /*
       * Recursion call to ensure that the returned list of properties
       * is closed-under-component-of relation, that is if propertyA is 
       * a component property of propertyB, and propertyB is a component
       * property of propertyC - then propertyA is also a component property
       * of propertyC
       */
      return getComponentProperties(type, allComponentProperties);
   }

   /**
    * Reads every public method of each bean through reflection; Utils.getPropertyName gives the
    * property a method serves, and only methods for requested names that carry the annotation add
    * an entry. A later method for the same name overwrites the earlier entry.
    */
   private static Map<String, Set<String>> getComponentPropertiesFromPropertyBeans(
         Set<String> propertyNames, Set<PropertyProviderBean> pProviders) {

      Map<String, Set<String>> propertyToComponentProperties = new HashMap<>(
            propertyNames.size());

      for (PropertyProviderBean pProvider : pProviders) {
         Method[] pProviderMethods = pProvider.getClass().getMethods();
         for (Method pProviderMethod : pProviderMethods) {
            final String propertyName = Utils
                  .getPropertyName(pProviderMethod);
            if (StringUtil.isNullOrEmpty(propertyName)) {
               continue;
            }
            if (!propertyNames.contains(propertyName)) {
               continue;
            }

            ComponentProperties componentProperties = pProviderMethod
                  .getAnnotation(ComponentProperties.class);
            if (componentProperties != null) {
               // The annotation array is copied into a set, so repeated component names collapse
               // to one.
               Set<String> componentPropertySet = new HashSet<>(
                     componentProperties.value().length);
               for (String component : componentProperties.value()) {
                  componentPropertySet.add(component);
               }

               propertyToComponentProperties.put(propertyName,
                     componentPropertySet);
            }

         }
      }

      return propertyToComponentProperties;
   }

   /**
    * Collects, across all type infos the registry reports for each adapter, every computed
    * property whose name was requested; a later info for the same name replaces an earlier one.
    */
   private Map<String, Set<String>> getComponentPropertiesFromPropertyAdapters(
         Set<String> propertyNames, Set<PropertyProviderAdapter> pProviders) {

      Map<String, Set<String>> propertyToComponentProperties = new HashMap<>(
            propertyNames.size());
      // A null or empty adapter set yields an empty map.
      if (pProviders == null || pProviders.isEmpty()) {
         return propertyToComponentProperties;
      }

      for (PropertyProviderAdapter pProvider : pProviders) {
         TypeInfo[] typeInfos = this._dataAdapterRegistry
               .getProvidedTypeInfos(pProvider);

         if (typeInfos == null || typeInfos.length == 0) {
            continue;
         }

         for (TypeInfo typeInfo : typeInfos) {

            if (typeInfo.computedProperties != null) {
               for (ComputedPropertyInfo computedProperty : typeInfo.computedProperties) {
                  if (propertyNames.contains(computedProperty.propertyName)) {
                     Set<String> componentPropertySet = new HashSet<>(
                           computedProperty.componentProperties.length);

                     for (String component : computedProperty.componentProperties) {
                        componentPropertySet.add(component);
                     }

                     propertyToComponentProperties.put(
                           computedProperty.propertyName, componentPropertySet);
                  }
               }
            }

         }

      }

      return propertyToComponentProperties;
   }

   /**
    * Names without an entry are kept as they are; names with one are replaced by their components,
    * so the name itself is dropped unless it lists itself.
    */
   private Set<String> mergeComponentProperties(Set<String> allProperties,
         Map<String, Set<String>> propertyToComponentProperties) {

      Set<String> allComponentProperties = new HashSet<>();

      for (String propertyName : allProperties) {
         Set<String> componentProperties = propertyToComponentProperties
               .get(propertyName);
         if (componentProperties == null) {
            allComponentProperties.add(propertyName);
         } else {
            allComponentProperties.addAll(componentProperties);
         }
      }

      return allComponentProperties;
   }
}
