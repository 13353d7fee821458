package com.vmware.vise.search;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.util.ValidationUtil;

/**
 * Register/unregisters an object model provider with the SearchServiceExtensionRegistry
 * 
 * It is highly recommended that this object be used as the source of resources to be closed
 */
public final class ObjectModelProviderInitializer implements com.vmware.vise.util.AutoCloseable {
   private final SearchServiceExtensionRegistry _searchRegistry;
   private final String _objectNamespace;
   
   public ObjectModelProviderInitializer(SearchServiceExtensionRegistry searchRegistry,
         String objectNamespace,
         ObjectModelProvider objectModelProvider) {
      ValidationUtil.paramsNotNull(searchRegistry, objectNamespace, objectModelProvider);
      _searchRegistry = searchRegistry;
      _objectNamespace = objectNamespace;
      
      // Registration happens during construction, after all arguments are checked.
      searchRegistry.registerProvider(objectModelProvider, objectNamespace);
   }
   
   /**
    * Unregisters the object model provider with the SearchServiceExtensionRegistry
    */
   public void close() {
      // The provider is identified only by namespace, so close acts on whatever the registry holds
      // for that namespace.
      _searchRegistry.unregisterProvider(_objectNamespace);
   }
}
