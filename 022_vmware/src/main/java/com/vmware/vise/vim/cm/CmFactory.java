package com.vmware.vise.vim.cm;

/**
 * Factory for the component manager service
 */
public interface CmFactory {
   /**
    * Returns instance of a ComponentManagerService
    * @param loginCallback that handles configuration data needed to authenticate the client
    * to the server
    * @return ComponentManagerService used when querying the CM for URLs to other components
    */
   public ComponentManagerService getComponentManagerService(final LoginCallback loginCallback);
}
