package com.vmware.vise.extensionfw;

/**
 * Provides functionality for saving and retrieving package states.
 */
public interface ExtensionPersistenceProvider {

   /**
    * Sets package states. This method will erase all the persisted
    * package states of existing plugin packages and replace the
    * corresponding stored values with the passed states.
    *
    * @param pkgStates new package states
    */
   void setPackageStates(PluginPackageStateInfo[] pkgStates) throws Exception;

   /**
    * Retrieves package states.
    *
    * @return package states
    */
   PluginPackageStateInfo[] getPackageStates() throws Exception;

}
