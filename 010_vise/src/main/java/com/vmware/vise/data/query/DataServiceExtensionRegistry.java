package com.vmware.vise.data.query;

/**
 * Where data adapters, property providers and object reference adapters register.
 */
public interface DataServiceExtensionRegistry {
   /**
    * Registers a data adapter for the given types (none for a dynamic adapter).
    */
   void registerDataAdapter(DataProviderAdapter adapter, String[] types);

   /**
    * Registers a property provider for the properties of the given types.
    */
   void registerDataAdapter(PropertyProviderAdapter adapter, TypeInfo[] typeInfos);

   /**
    * Removes a data adapter.
    */
   void unregisterDataAdapter(DataProviderAdapter adapter);

   /**
    * Removes a property provider.
    */
   void unregisterDataAdapter(PropertyProviderAdapter adapter);

   /**
    * Registers the adapter that handles the references of the given class, and the
    * UIDs that start with the given prefix.
    */
   void registerObjectRefTypeAdapter(ResourceObjectReferenceAdapter adapter,
         Class<?> refType, String uidPrefix);
}
