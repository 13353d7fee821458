package com.vmware.vise.extensionfw;

import com.vmware.vise.util.IdVersionPair;

import java.util.Set;

/**
 * A service that provides plugin packages to deploy, e.g. downloaded from a server.
 */
public interface PluginPackageSource {

   /**
    * Deploys the packages that are new since the last call.
    *
    * @return the references of the packages deployed.
    */
   Set<IdVersionPair> deployNewPackages() throws Exception;
}
