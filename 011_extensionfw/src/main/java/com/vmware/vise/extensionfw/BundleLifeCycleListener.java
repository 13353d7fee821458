package com.vmware.vise.extensionfw;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;

import org.eclipse.virgo.kernel.install.artifact.InstallArtifactLifecycleListener;

/**
 * Allows tracking of the life cycle of installed bundles.
 */
public interface BundleLifeCycleListener extends InstallArtifactLifecycleListener {

   /**
    * Gets the latch that would be released when the given bundles have been
    * deployed.
    */
   CountDownLatch getBundleDeployedLatch(BundleInfo info);

   /**
    * Gets the latch that would be released when the given bundles have been
    * undeployed.
    */
   CountDownLatch getBundleUndeployedLatch(BundleInfo info);

   /**
    * Gets the collection of exceptions encountered when deploying the
    * given bundles.
    */
   Collection<Exception> getDeployErrors(Iterable<BundleInfo> infos);

}
