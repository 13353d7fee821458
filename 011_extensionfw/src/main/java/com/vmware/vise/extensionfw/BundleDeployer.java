package com.vmware.vise.extensionfw;

import java.util.List;

/**
 * API facilitating the dynamic deployment of OSGi bundles in a running Virgo
 * server.
 */
public interface BundleDeployer {

   /**
    * Deploys the given bundles and their local dependencies in the given
    * order.
    *
    * @param bundleInfos information about the bundles to deploy
    * @throws Exception
    */
   void deploy(List<BundleInfo> bundleInfos) throws Exception;

   /**
    * Undeploys the given bundles and their local dependencies in the given
    * order.
    *
    * @param bundleInfos information about the bundles to undeploy
    * @throws Exception
    */
   void undeploy(List<BundleInfo> bundleInfos) throws Exception;

}
