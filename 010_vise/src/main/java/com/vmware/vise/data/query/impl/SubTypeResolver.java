package com.vmware.vise.data.query.impl;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.metadata.ObjectModelProviderRegistryInternal;

/**
 * Finds the subtypes of a type among the types it has discovered (the types adapters and
 * providers register for), using the supertypes the object model providers report.
 */
public class SubTypeResolver {
   private final ObjectModelProviderRegistryInternal _modelProviderRegistry;
   private final Set<String> _knownTypes =
         Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

   public SubTypeResolver(ObjectModelProviderRegistryInternal modelProviderRegistry) {
      _modelProviderRegistry = modelProviderRegistry;
   }

   /**
    * Notes a type, so it can be found as a subtype.
    */
   public void addType(String type) {
      if (type != null && !type.isEmpty() && !"*".equals(type)) {
         _knownTypes.add(type);
      }
   }

   /**
    * The known types that have the given type among their supertypes.
    */
   public Set<String> getSubTypes(String type) {
      Set<String> result = new HashSet<String>();
      if (type == null || _modelProviderRegistry == null) {
         return result;
      }
      for (String candidate : _knownTypes) {
         if (candidate.equals(type)) {
            continue;
         }
         for (ObjectModelProvider provider
               : _modelProviderRegistry.getAllObjectModelProviders()) {
            String[] superTypes = provider.getSuperTypes(candidate);
            if (superTypes != null && contains(superTypes, type)) {
               result.add(candidate);
               break;
            }
         }
      }
      return result;
   }

   private static boolean contains(String[] array, String value) {
      for (String item : array) {
         if (value.equals(item)) {
            return true;
         }
      }
      return false;
   }
}
