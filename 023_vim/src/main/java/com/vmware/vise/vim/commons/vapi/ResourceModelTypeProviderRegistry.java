package com.vmware.vise.vim.commons.vapi;

/**
 * Keeps the resource model type providers by the package of their models.
 */
public interface ResourceModelTypeProviderRegistry {

   /**
    * @param packageName the package, null for all packages
    * @return whether the provider was added
    */
   boolean registerResourceModelTypeProvider(String packageName, ResourceModelTypeProvider provider);

   /**
    * @param packageName the package, null for all packages
    * @return whether the provider was removed
    */
   boolean unregisterResourceModelTypeProvider(String packageName,
         ResourceModelTypeProvider provider);
}
