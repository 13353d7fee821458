package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleDeployer;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deploys a set of extension packages with regard to package dependencies.
 * <p/>
 * A package is ready to be deployed once all of its dependencies have been deployed. No 
 * particular ordering is enforced on packages with detected dependencies.
 * Ready packages are deployed concurrently through the given executor service.
 * Packages whose dependencies cannot be resolved are not deployed; the unresolved
 * dependencies are logged as an error, or only as info if the sole missing dependency
 * is the vSphere client package.
 */
public class PackagesDeployer {
   /**
    * The maximum time to wait for a package to be deployed.
    */
   private static final int PRODUCTION_DEPLOYMENT_TIMEOUT = 20;
   
   /**
    * The unit for the {@link #PRODUCTION_DEPLOYMENT_TIMEOUT} constant. 
    */
   private static final TimeUnit PRODUCTION_DEPLOYMENT_TIMEOUT_UNIT = TimeUnit.MINUTES;
   
   /**
    * The name of the client package.
    */
   private static final String PACKAGE_CLIENT_DEPENDENCY = "com.vmware.vsphere.client";

   private static final Log _logger = LogFactory.getLog(PackagesDeployer.class);

   /**
    * The timeout value for every deployment.
    */
   protected int deploymentTimeout = PRODUCTION_DEPLOYMENT_TIMEOUT;
   
   /**
    * The unit for the {@link #deploymentTimeout} field. 
    */
   protected TimeUnit deploymentTimeoutUnit = PRODUCTION_DEPLOYMENT_TIMEOUT_UNIT;

   /**
    * Used for concurrent execution.
    */
   protected CompletionService<Boolean> completionService;

   /**
    * The collection of packages to deploy.
    */
   private final List<PackageDeployData> _deployData;

   /**
    * The bundle deployer.
    */
   private final BundleDeployer _bundleDeployer;
   
   /**
    * The pool of packages that have been already deployed.
    */
   private final Set<IdVersionPair> _deployedPackages;
   
   /**
    * The pool of bundles that have been already deployed.
    */
   private final Set<IdVersionPair> _deployedBundles;

   /**
    * Creates a new instance and runs the deployment.
    * 
    * @param executor - used for spawning threads processing concurrently deployments for 
    * different packages
    * @param bundleDeployer - deploys the input packages bundles
    * @param deployData - extension packages set
    * @param deployedPackages - packages that have been already deployed
    * @param deployedBundles - bunles that have been already deployed
    * @return the IDs of packages that have been deployed
    */
   public static Set<IdVersionPair> deploy(ExecutorService executor, 
         BundleDeployer bundleDeployer, 
         List<PackageDeployData> deployData,
         Set<IdVersionPair> deployedPackages,
         Set<IdVersionPair> deployedBundles) {
      // Each call builds a fresh deployer, so no state carries over between runs apart from the
      // two shared sets.
      PackagesDeployer deployer = new PackagesDeployer(executor, bundleDeployer, 
            deployData, deployedPackages, deployedBundles);
      return deployer.deploy();
   }
   
   /**
    * Creates a new instance initialized with the input params.
    * 
    * @param executor - used for spawning threads processing concurrently deployments for 
    * different packages
    * @param bundleDeployer - deploys the input packages bundles
    * @param deployData - extension packages set
    * @param deployedPackages - packages that have been already deployed
    * @param deployedBundles - bunles that have been already deployed
    */
   protected PackagesDeployer(ExecutorService executor, 
         BundleDeployer bundleDeployer, 
         List<PackageDeployData> deployData,
         Set<IdVersionPair> deployedPackages,
         Set<IdVersionPair> deployedBundles) {
      // Tasks run on the caller's executor, whose lifecycle stays with the caller.
      completionService = new ExecutorCompletionService<Boolean>(executor);
      
      _bundleDeployer = bundleDeployer;
      _deployData = deployData;
      _deployedPackages = deployedPackages;
      _deployedBundles = deployedBundles;
   }
   
   /**
    * Deploys the extension packages set.
    * 
    * @return the IDs of packages that have been deployed
    */
   protected Set<IdVersionPair> deploy() {
      Set<IdVersionPair> deployedPackageRefs = new HashSet<IdVersionPair>();
      Collection<PackageDeployData> packagesToDeploy = reducePackagesToDeploy();
      // Keyed by Future identity, matching the exact object that the completion service hands
      // back.
      Map<Future<Boolean>, IdVersionPair> enquedPackageDeployments = 
            new IdentityHashMap<Future<Boolean>, IdVersionPair>();
      
      // Each pass enqueues whatever became ready, then waits for one completion. A success adds to
      // _deployedPackages, which can make dependents ready on the next pass.
      while (!packagesToDeploy.isEmpty()) {
         // select ready packages
         Collection<PackageDeployData> readyPackages = extractReadyPackages(packagesToDeploy);
         // With nothing ready and nothing in flight, no further package can ever be deployed. This
         // covers missing, failed and cyclic dependencies, so the rest are logged and dropped.
         if (readyPackages.isEmpty() && enquedPackageDeployments.isEmpty()) {
            // packages cannot be deployed if they have unsatisfied dependencies
            logUnsatisfiedDependencies(packagesToDeploy);
            
            // skip further processing
            packagesToDeploy.clear();
            continue;
         }
         
         // enqueue the ready packages for deployment
         packagesToDeploy.removeAll(readyPackages);
         enquedPackageDeployments.putAll(enquePackageDeployments(readyPackages));
         
         if (!enquedPackageDeployments.isEmpty()) {
            try {
               // wait for a deployment task to complete
               Future<Boolean> completedTask = waitForCompletedDeployment();
               
               if (completedTask == null) {
                  // task execution timed out
                  _logger.error("Package deployer timed out waiting for "
                        + buildPackageListString(enquedPackageDeployments.values()));
                  // The map is cleared after cancelling, so these packages are never recorded.
                  // Remaining independent packages can still become ready on later passes.
                  cancelPendingDeployments(enquedPackageDeployments);
               } else {
                  // process deployment result
                  IdVersionPair deployedPackage = enquedPackageDeployments.get(completedTask);
                  // Removed before processing so that the final pass does not handle it again.
                  enquedPackageDeployments.remove(completedTask);
                  processDeploymentCompletion(completedTask, deployedPackage, deployedPackageRefs);
               }
            } catch (InterruptedException e) {
               _logger.error("Package deployment interrupted for "
                     + buildPackageListString(enquedPackageDeployments.values()), e);
               cancelPendingDeployments(enquedPackageDeployments);
            }
         }
      }
      
      // handle the pending deployments
      for (Map.Entry<Future<Boolean>, IdVersionPair> pendingDeployment : 
            enquedPackageDeployments.entrySet()) {
         processDeploymentCompletion(pendingDeployment.getKey(), 
               pendingDeployment.getValue(), deployedPackageRefs);
      }
      
      return deployedPackageRefs;
   }
   
   /**
    * Reduces the packages set for deployment to the set of
    * packages that have not been deployed yet.
    * 
    * @return extension packages set for deployment
    */
   private Collection<PackageDeployData> reducePackagesToDeploy() {
      // Keeps the input order. On duplicate id and version the first entry wins.
      Collection<PackageDeployData> packagesToDeploy = new LinkedList<PackageDeployData>();
      Set<IdVersionPair> enquedPackages = new HashSet<IdVersionPair>(_deployData.size());
      
      for (PackageDeployData packageDeployData : _deployData) {
         if (shouldDeployPackage(packageDeployData)) {
            if (!enquedPackages.add(packageDeployData.getPackageRef())) {
               logDebug("Plugin package '%s' already queued for deployment.", 
                     packageDeployData.getPackageRef());
            } else {
               packagesToDeploy.add(packageDeployData);
            }
         } else {
            logDebug("Plugin package '%s' already deployed.", 
                  packageDeployData.getPackageRef());
         }
      }
      
      return packagesToDeploy;
   }
   
   /**
    * Extracts a subset of ready packages (for deployment). A package is ready 
    * if all of its dependencies are resolved.
    * 
    * @param packages a set of packages
    * @return subset of all packages for which all the dependencies are already resolved
    */
   private Collection<PackageDeployData> extractReadyPackages(
         Collection<PackageDeployData> packages) {
      Collection<PackageDeployData> readyPackages = 
            new ArrayList<PackageDeployData>(packages.size());
      
      for (PackageDeployData packageDeployData : packages) {
         // Only packages already recorded as deployed count; queued or running ones do not satisfy
         // a dependency.
         if (extractUnsatisfiedPackageDependencies(packageDeployData).isEmpty()) {
            readyPackages.add(packageDeployData);
         }
      }
      
      return readyPackages;
   }
   
   /**
    * Extracts the dependencies that are not yet fulfilled for a package.
    * 
    * @param packageDeployData The package's data.
    * @return The dependency objects for each unresolved dependency
    */
   private Collection<PackageDependency> extractUnsatisfiedPackageDependencies(PackageDeployData 
         packageDeployData) {
      assert packageDeployData != null;
      assert packageDeployData.getManifest() != null;
      assert packageDeployData.getManifest().dependencies != null;
      
      Collection<PackageDependency> unsatisfiedDependencies = 
            new ArrayList<PackageDependency>(packageDeployData.getManifest().dependencies.size());
      
      for (PackageDependency dependency : packageDeployData.getManifest().dependencies) {
         if (!isDependencySatisfied(dependency)) {
            unsatisfiedDependencies.add(dependency);
         }
      }
      
      return unsatisfiedDependencies;
   }
   
   /**
    * Logs the packages with unsatisfied dependencies.
    * 
    * @param packages - collection of packages with unsatisfied dependencies
    */
   private void logUnsatisfiedDependencies(Collection<PackageDeployData> packages) {
      StringBuilder sb = new StringBuilder("Could not resolve dependencies for plugins packages: ");
      boolean shouldLogError = false;
      for (PackageDeployData packageDeployData : packages) {
         sb.append("[ ");
         sb.append(packageDeployData.getPackageRef());
         sb.append(" requires: ");
         Collection<PackageDependency> unsatisfiedDependencies = 
               extractUnsatisfiedPackageDependencies(packageDeployData);

         for (PackageDependency dependency : unsatisfiedDependencies) {
            if (!shouldLogError) {
               // Once true, this stays true: any unsatisfied dependency other than the client
               // package makes the entry an error. For example, [client] alone logs as info, while
               // [client, x] logs as an error.
               shouldLogError = !PACKAGE_CLIENT_DEPENDENCY.equals(dependency.id);
            }
            sb.append("[ ");
            sb.append(dependency.id);
            sb.append(" ");
            sb.append(dependency.matchPolicy);
            sb.append(" ");
            sb.append(dependency.version);
            sb.append(" ]; ");
         }
         
         sb.append("]; ");
      }
      if (shouldLogError) {
         _logger.error(sb.toString());
      } else {
         _logger.info(sb.toString());
      }
   }
   
   /**
    * Enqueues the input packages for asynchronous deployment.
    * 
    * @param packages - collection of packages ready for deployment
    * @return map containing pairs of intermediate future objects - IdVersionPair objects
    */
   private Map<Future<Boolean>, IdVersionPair> enquePackageDeployments(
         Iterable<PackageDeployData> packages) {
      Map<Future<Boolean>, IdVersionPair> enquedPackages = new HashMap<Future<Boolean>, IdVersionPair>();
      
      for (PackageDeployData packageDeployData : packages) {
         logDebug("Enqueueing deployment of package %s", packageDeployData.getPackageRef());
         try {
            // A rejected package is logged and dropped, never retried, so its dependents never
            // become ready.
            Future<Boolean> deployFuture = completionService.submit(
                  new PackageDeployTask(packageDeployData));
            enquedPackages.put(deployFuture, packageDeployData.getPackageRef());
         } catch (RejectedExecutionException e) {
            _logger.error(String.format("Could not enqueue deployment of package " 
                  + packageDeployData.getPackageRef()));
         }
      }
      
      return enquedPackages;
   }
   
   /**
    * Waits for a deployment task to complete.
    * 
    * @return the future of the completed deployment task, or null if the wait timed out
    * 
    * @throws InterruptedException if package deployment was interrupted
    */
   private Future<Boolean> waitForCompletedDeployment() throws InterruptedException {
      // Returns null when nothing completes within the timeout.
      return completionService.poll(deploymentTimeout, deploymentTimeoutUnit);
   }
   
   /**
    * Cancels the input map of enqueued deployments.
    * 
    * @param enquedPackageDeployments map of pairs future - package reference
    */
   private void cancelPendingDeployments(Map<Future<Boolean>, IdVersionPair> enquedPackageDeployments) {
      // cancel any pending tasks
      for (Future<?> task : enquedPackageDeployments.keySet()) {
         // cancel(true) also interrupts tasks that are already running.
         task.cancel(true);
      }
      enquedPackageDeployments.clear();
   }
   
   /**
    * Builds a string package list representation.
    * 
    * @param packages package references
    * @return String representation of a list of packages
    */
   private static String buildPackageListString(Iterable<IdVersionPair> packages) {
      StringBuilder sb = new StringBuilder();
      for (IdVersionPair failedPackage : packages) {
         sb.append(failedPackage);
         sb.append("; ");
      }
      return sb.toString();
   }

   /**
    * Processes the deployment result for a task that has finished.
    * <p/>
    * This method is called only when the deployment has finished.
    * 
    * @param deploymentTask The future for the resulting package's deployment
    * @param deployPackageKey The package key of the deployed package
    * @param deployedPackageRefs set that receives the package key on successful deployment
    */
   private void processDeploymentCompletion(Future<Boolean> deploymentTask, 
         IdVersionPair deployPackageKey,
         Set<IdVersionPair> deployedPackageRefs) {
      // Only a true result records the package. The _deployedPackages entry is what unblocks
      // dependents.
      if (processDeploymentResult(deployPackageKey, deploymentTask)) {
         deployedPackageRefs.add(deployPackageKey);
         _deployedPackages.add(deployPackageKey);
      }
   }
   
   /**
    * Processes the deployment result for a task that has finished.
    * <p/>
    * This method is called only when the deployment has finished.
    * 
    * @param packageRef the reference of the package that has been deployed
    * @param deploymentTask The future for the resulting package's deployment
    * 
    * @return true, if the deployment was successful and false otherwise
    */
   private boolean processDeploymentResult(IdVersionPair packageRef, Future<Boolean> deploymentTask) {
      logDebug("Processing deployment result for '%s'.", packageRef);
      
      boolean deploymentSuccessFull = false;
      try {
         // Returns at once for finished tasks. Execution errors, interrupts and timeouts all count
         // as failure.
         deploymentSuccessFull = deploymentTask.get(deploymentTimeout, deploymentTimeoutUnit);
      } catch (ExecutionException | InterruptedException | TimeoutException e) {
         _logger.error(String.format("Deployment of plugin package '%s' failed.", 
               packageRef), e);
      }
      
      if (deploymentSuccessFull) {
         _logger.info(String.format("Processed deployment success for plugin package '%s'.", 
               packageRef));
      } else {
         _logger.info(String.format("Processed deployment failure for plugin package '%s'.", 
               packageRef));
      }
      
      return deploymentSuccessFull;
   }
   
   /**
    * Determines if a package should be deployed in the current run.
    * 
    * @param packageDeployData The package's data.
    * @return True if the package should be deployed now, false otherwise.
    */
   private boolean shouldDeployPackage(PackageDeployData packageDeployData) {
      return !_deployedPackages.contains(packageDeployData.getPackageRef());
   }
   
   /**
    * Deploys an internal plugin package.
    */
   private class PackageDeployTask implements Callable<Boolean> {
      private final PackageDeployData _deployData;

      public PackageDeployTask(PackageDeployData deployInfo) {
         _deployData = deployInfo;
      }

      @Override
      public Boolean call() {
         // Runs on an executor thread, concurrently with other packages' tasks.
         IdVersionPair packageRef = _deployData.getPackageRef();
         _logger.info(String.format("Deploying plugin package '%s'.", packageRef));
         // local plugin
         boolean success = deployInternalPlugins(_deployData);
         if (success) {
            _logger.info(String.format("Deployed plugin package '%s'.", packageRef));
         }

         return success;
      }
   }

   /**
    * Deploys an OSGi-less internal plugin package described by a single plugin.xml.
    * @param packageDeployData
    * @return true for success; false otherwise
    */
   private boolean deployScriptPlugin(PackageDeployData packageDeployData) {
      File extDir = packageDeployData.getPackageDir();
      File pluginDir = new File(extDir + File.separator + "plugins");
      // The plugins directory must hold exactly one entry, and that entry must be plugin.xml;
      // otherwise this returns false.
      if (pluginDir.exists() && pluginDir.list().length == 1) {
         File pluginFile = new File(pluginDir + File.separator + "plugin.xml");
         if (pluginFile.exists()) {
            try {
               ExtensionManager.getInstance().addPlugin(pluginFile.toURI().toURL(), null, 
                     packageDeployData.getPackageRef(), null);
               return true;
            } catch (Exception e) {
               _logger.error(
                     "Error processing script plugin package - " 
                           + packageDeployData.getPackageInfo().getId(), e);
            }
         }
      }
      return false;
   }

   /**
    * Deploys the bundles that are part of a plugin package.
    * @param deployData - The PackageDeployData of the package requesting bundle deployment.
    * @return true for success; false otherwise
    */
   private boolean deployInternalPlugins(PackageDeployData deployData) {
      List<BundleInfo> deploymentData = deployData.getBundlesInfo(); 
      // A package with no bundles is treated as a script plugin.
      if (deploymentData.size() == 0) {
         // support for OSGi-less plugins
         return deployScriptPlugin(deployData);
      }
      List<BundleInfo> bundlesToDeploy = new ArrayList<BundleInfo>(deploymentData.size());
      
      for (BundleInfo bundleInfo : deploymentData) {
         IdVersionPair bundleRef = bundleInfo.getBundleRef();
         // A bundle shared with another package is deployed only once. It is recorded here, before
         // the deploy call, whatever that call's outcome.
         if (!_deployedBundles.add(bundleRef)) {
            continue;
         }
         
         bundlesToDeploy.add(bundleInfo);
      }
      try {
         // Also called with an empty list when every bundle was already recorded.
         _bundleDeployer.deploy(bundlesToDeploy);
         return true;
      } catch (Exception e) {
         _logger.error("Error deploying one of more bundles for the plugin package " 
                     + deployData.getPackageDir(), e);
      }
      
      return false;
   }

   /**
    * Determines whether an already deployed package satisfies a certain dependency.
    */
   protected boolean isDependencySatisfied(PackageDependency dependency) {
      if (dependency == null) {
         throw new IllegalArgumentException("Parameter dependency is required.");
      }

      if (matchDependency(_deployedPackages, dependency)) {
         return true;
      }

      return false;
   }

   /**
    * Logs a message at debug level, if debug level is enabled.
    * 
    * @param formatString The format to use.
    * @param param The object to format with.
    */
   private static void logDebug(String formatString, Object param) {
      if (_logger.isDebugEnabled()) {
         // The guard skips the String.format cost when debug logging is off.
         _logger.debug(String.format(formatString, param));
      }
   }

   private PackageDeployData getDependencyDeployData(PackageDependency dependency) {
      for (PackageDeployData deployData : _deployData) {
         if (matchDependency(deployData.getPackageRef(), dependency)) {
            return deployData;
         }
      }
      
      return null;
   }

   /**
    * Determines whether one of the packages satisfies a dependency
    */
   private boolean matchDependency(Set<IdVersionPair> packages, PackageDependency dependency) {
      for (IdVersionPair packageRef : packages) {
         if (matchDependency(packageRef, dependency)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Determines whether a package satisfies a dependency.
    * <p/>
    * A dependency that does not declare a version is satisfied by any package
    * whose ID matches that of the dependency. If either version cannot be parsed,
    * the dependency is not satisfied.
    * 
    * @param packageRef the package name
    * @param dependency the dependency
    * @return True if the package satisfies the dependency.
    */
   private boolean matchDependency(IdVersionPair packageRef, PackageDependency dependency) {
      // Ids must match exactly, including case.
      if (!dependency.id.equals(packageRef.getId())) {
         return false;
      }

      if (dependency.version == null) {
         return true;
      }

      Version existingVer;
      Version dependencyVer;
      try {
         existingVer = new Version(packageRef.getVersion());
         dependencyVer = new Version(dependency.version);
      } catch (Exception ex) {
         _logger.error(ex);
         // An unparsable version on either side means the dependency is not satisfied.
         return false;
      }

      final String matchStr = dependency.matchPolicy;

      // "equal" requires the same major and minor version and at least the same revision
      if (matchStr.equals("equal")) {
         // E.g. required 5.5.1 matches 5.5.3 but not 5.6.0 or 5.5.0.
         if (existingVer.major == dependencyVer.major 
               && existingVer.minor == dependencyVer.minor
               && existingVer.revision >= dependencyVer.revision) {
            return true;
         } else {
            return false;
         }
      }

      // An unrecognized match policy leaves this false, so such a dependency is never satisfied.
      // For example, greaterOrEqual 1.0 matches an existing 1.2.
      boolean match = false;
      int sign = existingVer.compareTo(dependencyVer);

      if (matchStr.equals("greaterOrEqual")) {
         match = (sign >= 0);
      } else if (matchStr.equals("greaterThan")) {
         match = (sign > 0);
      } else if (matchStr.equals("lessOrEqual")) {
         match = (sign <= 0);
      } else if (matchStr.equals("lessThan")) {
         match = (sign < 0);
      }

      return match;
   }
}
