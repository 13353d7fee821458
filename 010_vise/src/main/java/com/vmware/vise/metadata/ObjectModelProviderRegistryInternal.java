package com.vmware.vise.metadata;

import java.util.List;

/**
 * Where object model providers register.
 */
public interface ObjectModelProviderRegistryInternal {
   /** Registers a provider. */
   void registerObjectModelProvider(ObjectModelProvider provider);

   /** The registered providers. */
   List<ObjectModelProvider> getAllObjectModelProviders();
}
