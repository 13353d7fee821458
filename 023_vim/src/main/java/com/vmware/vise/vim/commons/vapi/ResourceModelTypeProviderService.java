package com.vmware.vise.vim.commons.vapi;

import java.util.Set;

/**
 * A service that offers a resource model type provider for the models of some packages.
 */
public interface ResourceModelTypeProviderService {

   /**
    * @return the packages of the models, null for all packages
    */
   Set<String> getPackageNames();

   ResourceModelTypeProvider getResourceModelTypeProvider();
}
