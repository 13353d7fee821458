package com.vmware.vise.data.query;

import com.vmware.vise.data.query.impl.DataServiceExtensionRegistryImpl;
import com.vmware.vise.data.query.impl.SubTypeResolver;
import com.vmware.vise.metadata.impl.MetadataServiceRegistryImpl;
import com.vmware.vise.metadata.impl.ObjectModelProviderRegistryImpl;

/**
 * Factory for creating {@link DataServiceExtensionRegistry}.
 */
public class DataServiceExtensionRegistryFactory {

   /**
    * Creates new {@link DataServiceExtensionRegistry}.
    * It uses {@link MetadataServiceRegistryImpl} and {@link ObjectModelProviderRegistryImpl}.
    * A {@link SubTypeResolver} with ability to discover and resolve object sub-types
    * is also created.
    * @return created {@link DataServiceExtensionRegistry}.
    */
   public static DataServiceExtensionRegistry createDataServiceExtensionRegistry() {
      // This variant always registers the new registry with QueryUtil.
      return createDataServiceExtensionRegistry(true);
   }

   /**
    *
    * @param setThreadLocal whether to register the created registry with {@link QueryUtil}
    * @return created {@link DataServiceExtensionRegistry}.
    */
   public static DataServiceExtensionRegistry createDataServiceExtensionRegistry(
         boolean setThreadLocal) {

      // Every call builds fresh registries; nothing is shared between registries created by
      // separate calls.
      MetadataServiceRegistryImpl metadataServiceRegistry =
         new MetadataServiceRegistryImpl();

      ObjectModelProviderRegistryImpl objectModelProviderRegistry =
         new ObjectModelProviderRegistryImpl();

      // The object model registry must exist before the resolver, which receives it at
      // construction.
      SubTypeResolver subTypeResolver = new SubTypeResolver(objectModelProviderRegistry);

      DataServiceExtensionRegistryImpl dataServiceExtensionRegistry =
         new DataServiceExtensionRegistryImpl(metadataServiceRegistry, subTypeResolver);

      // When false, QueryUtil is not updated, and the caller must hand the registry on itself.
      if (setThreadLocal) {
         QueryUtil.setDataServiceExtensionRegistry(dataServiceExtensionRegistry);
      }

      return dataServiceExtensionRegistry;
   }
}
