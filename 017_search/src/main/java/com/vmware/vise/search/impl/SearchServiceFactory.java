package com.vmware.vise.search.impl;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.SearchService;
import com.vmware.vise.search.metadata.DescriptorSource;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;
import com.vmware.vise.vim.commons.vcservice.VcServiceDirectory;

/**
 * Creates search services. This class requires access to internal impl
 * classes, including the SearchServiceExtensionRegistryInternal and VmodlProvider.
 */
public class SearchServiceFactory {
   private static final String DEFAULT_NAMESPACE = "vim25";

   public static SearchService newSearchService(VcServiceDirectory serviceDirectory,
                                                ResourceModelTypeProvider resourceModelTypeProvider) {

      // Each call builds a new registry, seeded with the embedded descriptors for the default
      // namespace.
      DescriptorSource ds = MetadataUtil.getEmbeddedDescriptorSource(DEFAULT_NAMESPACE);
      SearchServiceExtensionRegistryInternal registry = new SearchServiceExtensionRegistryImpl();

      return newSearchService(
            registry,
            DEFAULT_NAMESPACE,
            new VmodlProvider(),
            ds,
            serviceDirectory,
            resourceModelTypeProvider);
   }

   public static SearchService newSearchService(SearchServiceExtensionRegistryInternal registry,
                                                String serviceNamespace,
                                                ObjectModelProvider coreObjectModelProvider,
                                                DescriptorSource coreDescriptorSource,
                                                VcServiceDirectory serviceDirectory,
                                                ResourceModelTypeProvider resourceModelDirectory) {
      ValidationUtil.paramsNotNull(registry, serviceNamespace, coreObjectModelProvider, coreDescriptorSource);

      // This sets process-wide static defaults. The binding's default namespace can be set only
      // once, so a later service of the same namespace leaves it as it is.
      NamespaceUtils.DEFAULT_NAMESPACE = serviceNamespace;
      if (!ManagedObjectUtil.isDefaultNamespace(serviceNamespace)) {
         ManagedObjectUtil.setDefaultNamespace(serviceNamespace);
      }

      // The namespace is reserved before the provider is registered, so the core provider goes
      // through addIfAbsent and cannot later be replaced or removed.
      registry.addReservedNamespace(serviceNamespace);
      registry.registerProvider(coreObjectModelProvider, NamespaceUtils.DEFAULT_NAMESPACE);

      SearchServiceImpl searchService =
            new SearchServiceImpl(registry, serviceDirectory, resourceModelDirectory);

      // the core metadata source is added as a reserved source
      MetadataDirectory metadataDirectory = registry.getMetadataDirectory();
      // The core descriptors go to the registry's default directory as a reserved source.
      metadataDirectory.addReservedSource(coreDescriptorSource);

      return searchService;
   }
}
