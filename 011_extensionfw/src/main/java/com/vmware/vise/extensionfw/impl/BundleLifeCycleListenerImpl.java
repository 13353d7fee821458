/*
 * Lets callers block until a bundle, keyed by its name and OSGi version, finishes deploying or
 * undeploying, and collects the errors of failed deployments. A caller obtains a CountDownLatch
 * through getBundleDeployedLatch or getBundleUndeployedLatch before triggering the operation. The
 * lifecycle callbacks then remove the latch registered for the artifact's key and count it down:
 * once after a successful start, or after any of the four failure callbacks. Each failure callback
 * records an exception under the same key before releasing the latch, so a woken waiter can drain
 * it through getDeployErrors.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.BundleLifeCycleListener;
import com.vmware.vise.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.eclipse.virgo.kernel.install.artifact.InstallArtifact;
import org.osgi.framework.Version;

/**
 * A class that can be used to wait until a bundle is deployed or undeployed.
 */
public final class BundleLifeCycleListenerImpl extends InstallArtifactLifecycleListenerHelper
   implements BundleLifeCycleListener {

   /**
    * Holds at most one pending latch per key. The entry is removed when counted down, so the next
    * request for that bundle gets a fresh latch.
    */
   private final ConcurrentHashMap<Pair<String, Version>, CountDownLatch> _bundleDeployLatchesByBundleIdVersion =
      new ConcurrentHashMap<Pair<String, Version>, CountDownLatch>();

   private final ConcurrentHashMap<Pair<String, Version>, CountDownLatch> _bundleUndeployLatchesByBundleIdVersion =
      new ConcurrentHashMap<Pair<String, Version>, CountDownLatch>();

   /**
    * Failures accumulate per key until getDeployErrors removes them, so each error is reported
    * once.
    */
   private final ConcurrentHashMap<Pair<String, Version>, List<Exception>> _bundleFailedExceptionByBundleIdVersion =
      new ConcurrentHashMap<Pair<String, Version>, List<Exception>>();

   @Override
   public void onStarted(InstallArtifact artifact) {
      super.onStarted(artifact);
      onBundleDeployProcessFinished(artifact);
   }

   @Override
   public CountDownLatch getBundleDeployedLatch(BundleInfo bi) {
      return getBundleLatch(_bundleDeployLatchesByBundleIdVersion, bi);
   }

   @Override
   public void onUninstalled(InstallArtifact artifact) {
      super.onUninstalled(artifact);
      onBundleUndeployProcessFinished(artifact);
   }

   @Override
   public CountDownLatch getBundleUndeployedLatch(BundleInfo bi) {
      return getBundleLatch(_bundleUndeployLatchesByBundleIdVersion, bi);
   }

   @Override
   public void onInstallFailed(InstallArtifact artifact) {
      super.onInstallFailed(artifact);

      // The error is stored before the latch is released, so a thread woken by the latch already
      // finds it in getDeployErrors.
      collectDeployFailure(artifact, "Install Failed");
      onBundleDeployProcessFinished(artifact);
   }

   @Override
   public void onResolveFailed(InstallArtifact artifact) {
      super.onResolveFailed(artifact);

      collectDeployFailure(artifact, "Resolve Failed");
      onBundleDeployProcessFinished(artifact);
   }

   @Override
   public void onStartFailed(InstallArtifact artifact, Throwable failureCause) {
      super.onStartFailed(artifact, failureCause);

      // The start failure cause is wrapped as the recorded exception.
      collectDeployFailure(artifact, new Exception(failureCause));
      onBundleDeployProcessFinished(artifact);
   }

   @Override
   public void onStartAborted(InstallArtifact artifact) {
      super.onStartAborted(artifact);

      collectDeployFailure(artifact, "Start Aborted");
      onBundleDeployProcessFinished(artifact);
   }

   @Override
   public Collection<Exception> getDeployErrors(Iterable<BundleInfo> bundles) {
      List<Exception> result = new ArrayList<Exception>();
      Pair<String, Version> bundleKey;
      List<Exception> errors;

      for (BundleInfo bundle : bundles) {
         bundleKey = getBundleIdVersionPair(bundle);
         // The lock makes removing a list exclusive with collectDeployFailure appending to that
         // same ArrayList, which is not thread-safe on its own.
         synchronized (_bundleFailedExceptionByBundleIdVersion) {
            errors = _bundleFailedExceptionByBundleIdVersion.remove(bundleKey);
            if (errors != null) {
               result.addAll(errors);
            }
         }
      }

      return result;
   }

   private CountDownLatch getBundleLatch(
      ConcurrentHashMap<Pair<String, Version>, CountDownLatch> store, BundleInfo bi) {
      // The new latch has a count of 1 and is only used if no latch is registered yet; otherwise
      // every caller gets the already registered one and waits on the same event.
      CountDownLatch unsharedLatch = new CountDownLatch(1);
      CountDownLatch presentLatch =
         store.putIfAbsent(getBundleIdVersionPair(bi), unsharedLatch);

      // putIfAbsent returns null if the new latch was stored, otherwise the
      // latch already registered for the bundle.
      return presentLatch == null ? unsharedLatch : presentLatch;
   }

   private void collectDeployFailure(InstallArtifact bundle, Exception error) {
      Pair<String, Version> bundleKey = getBundleIdVersionPair(bundle);
      List<Exception> errors = new ArrayList<Exception>(1);
      errors.add(error);
      // putIfAbsent and the append to an existing list run under the same lock as getDeployErrors,
      // so an error is never added to a list that is being drained.
      synchronized (_bundleFailedExceptionByBundleIdVersion) {
         List<Exception> oldValue =
            _bundleFailedExceptionByBundleIdVersion.putIfAbsent(bundleKey, errors);

         if (oldValue != null) {
            // Element already there use it
            oldValue.add(error);
         }
      }
   }

   private void collectDeployFailure(InstallArtifact bundle, String error) {
      Pair<String, Version> bundleKey = getBundleIdVersionPair(bundle);

      collectDeployFailure(bundle,
         new Exception(String.format("Bundle: %s failure: %s", bundleKey, error)));
   }

   private void onBundleDeployProcessFinished(InstallArtifact artifact) {
      Pair<String, Version> bundleKey = getBundleIdVersionPair(artifact);

      // The latch is removed before counting down, so one event releases it exactly once. A latch
      // must be requested before the event fires; if it is requested afterwards, it is not
      // released by that event.
      CountDownLatch latch = _bundleDeployLatchesByBundleIdVersion.remove(bundleKey);
      if (latch != null) {
         latch.countDown();
      }
   }

   private void onBundleUndeployProcessFinished(InstallArtifact artifact) {
      Pair<String, Version> bundleKey = getBundleIdVersionPair(artifact);

      CountDownLatch latch = _bundleUndeployLatchesByBundleIdVersion.remove(bundleKey);
      if (latch != null) {
         latch.countDown();
      }
   }

   private static Pair<String, Version> getBundleIdVersionPair(InstallArtifact bundle) {
      String id = bundle.getName();
      Version version = bundle.getVersion();

      return new Pair<String, Version>(id, version);
   }

   private static Pair<String, Version> getBundleIdVersionPair(BundleInfo bundle) {
      String id = bundle.getId();
      // The version string is parsed as an OSGi Version, so "1.0" and "1.0.0" give equal keys. A
      // malformed string throws IllegalArgumentException.
      Version version = new Version(bundle.getVersion());

      return new Pair<String, Version>(id, version);
   }

}
