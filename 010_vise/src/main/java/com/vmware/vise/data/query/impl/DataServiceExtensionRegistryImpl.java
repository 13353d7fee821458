package com.vmware.vise.data.query.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.common.PathTemplate;
import com.vmware.vise.data.query.CompositeConstraint;
import com.vmware.vise.data.query.ComputedPropertyInfo;
import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DerivedPropertyInfo;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.ObjectIdentityConstraint;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.data.query.TypeInfo;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryInternal;
import com.vmware.vise.util.ValidationUtil;

/**
 * Keeps the data adapters by type, the property providers with their type infos, and the
 * object reference adapters by class and UID prefix, and answers which of them serve a
 * query, a type or a reference.
 *
 * Types and properties of type infos may be path templates ("*" matches any); a provider
 * registered for a supertype (per the metadata registry) also serves its subtypes.
 */
public class DataServiceExtensionRegistryImpl implements DataServiceExtensionRegistryInternal {
   private static final Log _logger = LogFactory.getLog(DataServiceExtensionRegistryImpl.class);

   private final MetadataServiceRegistryInternal _metadataRegistry;
   private final SubTypeResolver _subTypeResolver;

   /** Data adapters by registered type, in registration order. */
   private final Map<String, List<DataAdapterInfo>> _adaptersByType =
         new HashMap<String, List<DataAdapterInfo>>();
   /** Every registered data adapter and its info. */
   private final Map<DataProviderAdapter, DataAdapterInfo> _adapterInfos =
         new IdentityHashMap<DataProviderAdapter, DataAdapterInfo>();
   /** The dynamic adapters, in registration order. */
   private final List<DataAdapterInfo> _dynamicAdapters = new ArrayList<DataAdapterInfo>();
   /** The property providers and their type infos, in registration order. */
   private final List<PropertyProviderAdapter> _propertyProviders =
         new ArrayList<PropertyProviderAdapter>();
   private final Map<PropertyProviderAdapter, TypeInfo[]> _typeInfosByProvider =
         new IdentityHashMap<PropertyProviderAdapter, TypeInfo[]>();
   private final Map<Class<?>, ResourceObjectReferenceAdapter> _refAdaptersByClass =
         new LinkedHashMap<Class<?>, ResourceObjectReferenceAdapter>();
   private final Map<String, ResourceObjectReferenceAdapter> _refAdaptersByPrefix =
         new HashMap<String, ResourceObjectReferenceAdapter>();

   public DataServiceExtensionRegistryImpl(MetadataServiceRegistryInternal metadataRegistry,
         SubTypeResolver subTypeResolver) {
      _metadataRegistry = metadataRegistry;
      _subTypeResolver = subTypeResolver;
   }

   @Override
   public synchronized void registerDataAdapter(DataProviderAdapter adapter, String[] types) {
      ValidationUtil.paramsNotNull(adapter);
      unregisterDataAdapter(adapter);
      List<String> typeList = new ArrayList<String>();
      if (types != null) {
         for (String type : types) {
            if (type != null && !type.trim().isEmpty()) {
               typeList.add(type.trim());
            }
         }
      }
      DataAdapterInfo info = new DataAdapterInfo(adapter, typeList.toArray(new String[0]));
      if (typeList.isEmpty()) {
         if (!(adapter instanceof DynamicProviderAdapter)) {
            _logger.warn("Data adapter " + adapter + " registered without types is ignored");
            return;
         }
         _dynamicAdapters.add(info);
      }
      for (String type : typeList) {
         List<DataAdapterInfo> adapters = _adaptersByType.get(type);
         if (adapters == null) {
            adapters = new ArrayList<DataAdapterInfo>();
            _adaptersByType.put(type, adapters);
         }
         adapters.add(info);
         addKnownType(type);
      }
      _adapterInfos.put(adapter, info);
   }

   @Override
   public synchronized void registerDataAdapter(PropertyProviderAdapter adapter,
         TypeInfo[] typeInfos) {
      ValidationUtil.paramsNotNull(adapter);
      if (typeInfos == null || typeInfos.length == 0) {
         _logger.warn("Property provider " + adapter + " registered without types is ignored");
         return;
      }
      unregisterDataAdapter(adapter);
      _propertyProviders.add(adapter);
      _typeInfosByProvider.put(adapter, typeInfos);
      for (TypeInfo typeInfo : typeInfos) {
         if (typeInfo != null) {
            addKnownType(typeInfo.type);
         }
      }
   }

   @Override
   public synchronized void unregisterDataAdapter(DataProviderAdapter adapter) {
      DataAdapterInfo info = _adapterInfos.remove(adapter);
      if (info == null) {
         return;
      }
      _dynamicAdapters.remove(info);
      for (List<DataAdapterInfo> adapters : _adaptersByType.values()) {
         adapters.remove(info);
      }
   }

   @Override
   public synchronized void unregisterDataAdapter(PropertyProviderAdapter adapter) {
      if (_typeInfosByProvider.remove(adapter) != null) {
         for (int i = _propertyProviders.size() - 1; i >= 0; i--) {
            if (_propertyProviders.get(i) == adapter) {
               _propertyProviders.remove(i);
            }
         }
      }
   }

   @Override
   public synchronized void registerObjectRefTypeAdapter(ResourceObjectReferenceAdapter adapter,
         Class<?> refType, String uidPrefix) {
      ValidationUtil.paramsNotNull(adapter);
      if (refType != null) {
         _refAdaptersByClass.put(refType, adapter);
      }
      if (uidPrefix != null) {
         _refAdaptersByPrefix.put(uidPrefix, adapter);
      }
   }

   @Override
   public synchronized Collection<DataAdapterInfo> getDataAdapters(QuerySpec querySpec) {
      Set<DataAdapterInfo> result = new LinkedHashSet<DataAdapterInfo>();
      Constraint constraint = (querySpec == null || querySpec.resourceSpec == null)
            ? null : querySpec.resourceSpec.constraint;
      for (String type : getTargetTypes(constraint)) {
         addAdapters(result, type);
         if (_subTypeResolver != null) {
            for (String subType : _subTypeResolver.getSubTypes(type)) {
               addAdapters(result, subType);
            }
         }
      }
      result.addAll(_dynamicAdapters);
      return new ArrayList<DataAdapterInfo>(result);
   }

   @Override
   public synchronized Collection<DataAdapterInfo> getDynamicAdapters() {
      return new ArrayList<DataAdapterInfo>(_dynamicAdapters);
   }

   @Override
   public synchronized Collection<PropertyProviderInfo> getPropertyProviders(String type,
         Set<String> properties) {
      List<String> types = new ArrayList<String>();
      types.add(type);
      if (_metadataRegistry != null) {
         for (String superType : _metadataRegistry.getSupertypes(type)) {
            types.add(superType);
         }
      }
      return findProviders(types, properties, false);
   }

   @Override
   public synchronized Collection<PropertyProviderInfo> getDerivedPropertyProviders(
         String type, Set<String> properties) {
      List<String> types = new ArrayList<String>();
      types.add(type);
      return findProviders(types, properties, true);
   }

   @Override
   public synchronized Set<String> getDerivedPropertyProvidersRegisteredTypes() {
      Set<String> result = new HashSet<String>();
      for (TypeInfo[] typeInfos : _typeInfosByProvider.values()) {
         for (TypeInfo typeInfo : typeInfos) {
            if (typeInfo != null && typeInfo.type != null
                  && typeInfo.derivedProperties != null
                  && typeInfo.derivedProperties.length > 0) {
               result.add(typeInfo.type);
            }
         }
      }
      return result;
   }

   @Override
   public synchronized ResourceObjectReferenceAdapter getObjectRefTypeAdapter(
         Class<?> refType) {
      if (refType == null) {
         return null;
      }
      ResourceObjectReferenceAdapter adapter = _refAdaptersByClass.get(refType);
      if (adapter != null) {
         return adapter;
      }
      for (Map.Entry<Class<?>, ResourceObjectReferenceAdapter> entry
            : _refAdaptersByClass.entrySet()) {
         if (entry.getKey().isAssignableFrom(refType)) {
            return entry.getValue();
         }
      }
      return null;
   }

   @Override
   public synchronized ResourceObjectReferenceAdapter getObjectRefTypeAdapter(String uid) {
      if (uid == null) {
         return null;
      }
      String bestPrefix = null;
      for (String prefix : _refAdaptersByPrefix.keySet()) {
         if ((uid.equals(prefix) || uid.startsWith(prefix + ":"))
               && (bestPrefix == null || prefix.length() > bestPrefix.length())) {
            bestPrefix = prefix;
         }
      }
      return bestPrefix == null ? null : _refAdaptersByPrefix.get(bestPrefix);
   }

   @Override
   public synchronized TypeInfo[] getProvidedTypeInfos(PropertyProviderAdapter provider) {
      return _typeInfosByProvider.get(provider);
   }

   private void addKnownType(String type) {
      if (_subTypeResolver != null) {
         _subTypeResolver.addType(type);
      }
   }

   private void addAdapters(Set<DataAdapterInfo> result, String type) {
      List<DataAdapterInfo> adapters = _adaptersByType.get(type);
      if (adapters != null) {
         result.addAll(adapters);
      }
   }

   /**
    * The target types of a constraint: its own, those of nested constraints, and for an
    * identity constraint the type of the referenced object.
    */
   private Set<String> getTargetTypes(Constraint constraint) {
      Set<String> types = new LinkedHashSet<String>();
      collectTargetTypes(constraint, types);
      return types;
   }

   private void collectTargetTypes(Constraint constraint, Set<String> types) {
      if (constraint == null) {
         return;
      }
      String type = constraint.targetType;
      if (constraint instanceof ObjectIdentityConstraint) {
         Object target = ((ObjectIdentityConstraint) constraint).target;
         ResourceObjectReferenceAdapter refAdapter =
               target == null ? null : getObjectRefTypeAdapter(target.getClass());
         if (refAdapter != null && refAdapter.getResourceType(target) != null) {
            type = refAdapter.getResourceType(target);
         }
      } else if (constraint instanceof CompositeConstraint
            && ((CompositeConstraint) constraint).nestedConstraints != null) {
         for (Constraint nested : ((CompositeConstraint) constraint).nestedConstraints) {
            collectTargetTypes(nested, types);
         }
      }
      if (type != null && !type.isEmpty()) {
         types.add(type);
      }
   }

   private Collection<PropertyProviderInfo> findProviders(List<String> types,
         Set<String> properties, boolean derived) {
      List<PropertyProviderInfo> result = new ArrayList<PropertyProviderInfo>();
      if (properties == null || properties.isEmpty()) {
         return result;
      }
      // the providers of the type (or its supertypes) come before those of every type ("*")
      List<PropertyProviderInfo> ofEveryType = new ArrayList<PropertyProviderInfo>();
      for (PropertyProviderAdapter provider : _propertyProviders) {
         Set<String> provided = new HashSet<String>();
         boolean ofType = false;
         for (TypeInfo typeInfo : _typeInfosByProvider.get(provider)) {
            if (typeInfo == null || !matchesAny(typeInfo.type, types)) {
               continue;
            }
            for (String property : properties) {
               if (provides(typeInfo, property, derived)) {
                  provided.add(property);
                  ofType |= !"*".equals(typeInfo.type);
               }
            }
         }
         if (!provided.isEmpty()) {
            (ofType ? result : ofEveryType).add(new PropertyProviderInfo(provider, provided));
         }
      }
      result.addAll(ofEveryType);
      return result;
   }

   private static boolean provides(TypeInfo typeInfo, String property, boolean derived) {
      if (derived) {
         if (typeInfo.derivedProperties != null) {
            for (DerivedPropertyInfo info : typeInfo.derivedProperties) {
               if (info != null && property.equals(info.propertyName)) {
                  return true;
               }
            }
         }
         return false;
      }
      if (typeInfo.properties != null) {
         for (String template : typeInfo.properties) {
            if (template != null && PathTemplate.matches(template, property)) {
               return true;
            }
         }
      }
      if (typeInfo.computedProperties != null) {
         for (ComputedPropertyInfo info : typeInfo.computedProperties) {
            if (info != null && property.equals(info.propertyName)) {
               return true;
            }
         }
      }
      return false;
   }

   private static boolean matchesAny(String template, List<String> types) {
      if (template == null) {
         return false;
      }
      for (String type : types) {
         if (type != null && PathTemplate.matches(template, type)) {
            return true;
         }
      }
      return false;
   }
}
