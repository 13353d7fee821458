package com.vmware.vise.data.query.impl;

import java.util.Collection;
import java.util.Set;

import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.data.query.TypeInfo;

/**
 * The extension registry as the data service reads it.
 */
public interface DataServiceExtensionRegistryInternal extends DataServiceExtensionRegistry {
   /**
    * The data adapters that may answer the query: those registered for its target types
    * or their subtypes, and the dynamic adapters.
    */
   Collection<DataAdapterInfo> getDataAdapters(QuerySpec querySpec);

   /**
    * The dynamic adapters (registered without types).
    */
   Collection<DataAdapterInfo> getDynamicAdapters();

   /**
    * The property providers of the given properties of the type, each with the properties
    * it provides.
    */
   Collection<PropertyProviderInfo> getPropertyProviders(String type, Set<String> properties);

   /**
    * The derived-property providers of the given properties of the type.
    */
   Collection<PropertyProviderInfo> getDerivedPropertyProviders(String type,
         Set<String> properties);

   /**
    * The types some derived-property provider is registered for.
    */
   Set<String> getDerivedPropertyProvidersRegisteredTypes();

   /**
    * The reference adapter of the reference class, or null.
    */
   ResourceObjectReferenceAdapter getObjectRefTypeAdapter(Class<?> refType);

   /**
    * The reference adapter of the UID (the longest registered prefix), or null.
    */
   ResourceObjectReferenceAdapter getObjectRefTypeAdapter(String uid);

   /**
    * The type infos the provider was registered with, or null.
    */
   TypeInfo[] getProvidedTypeInfos(PropertyProviderAdapter provider);
}
