/*
 * Installs and removes bundles by copying their files into a server pickup directory and deleting
 * them again, then waiting on latches from the lifecycle listener until each bundle is reported
 * started or stopped. The constructor locates and empties the pickup directory. copyBundleFile
 * records each written file under the bundle's id and version, and deleteBundleFile looks the file
 * up there, so a bundle can be undeployed only after this instance deployed it. Both public
 * operations keep going after a per-bundle failure, collect the errors and throw them at the end.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.core.model.CompositeException;
import com.vmware.vise.extensionfw.BundleDeployer;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.BundleLifeCycleListener;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.IdVersionPair;
import com.vmware.vise.util.concurrent.BlockingUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deploy (install/undeploy) an bundle by copying the file to the local server instance (vCenter).
 *
 */
public class HotDeployBundleDeployer implements BundleDeployer {

   private static final Log _logger = LogFactory.getLog(HotDeployBundleDeployer.class);

   private final File _hotDeployDirectory;
   /**
    * Maps id and version to the file actually written, which may carry a sequence suffix;
    * redeploying the same id and version replaces the entry.
    */
   private final ConcurrentHashMap<IdVersionPair, File> _bundleFileByIdVersionPair = new ConcurrentHashMap<IdVersionPair, File>();
   private final BundleLifeCycleListener _bundleLifeCycleListener;
   private final Long _bundleDeployTimeoutMinutes;
   /**
    * Optional staging directory; while null, bundles are copied straight into the pickup
    * directory.
    */
   private File _tempDirectory;
   /**
    * locateDirectory can yield null, as the constructor's check shows; a name that cannot be
    * located leaves this null and copies go direct.
    */
   public void setTempDirectoryName(String name){
      _tempDirectory = FileUtil.locateDirectory(name);
   }
   
   public HotDeployBundleDeployer(String hotdeployPickupDirectoryValue, BundleLifeCycleListener pBundleLifeCycleListener,
         Long pBundleDeployTimeoutMinutes) {
      _hotDeployDirectory = FileUtil.locateDirectory(hotdeployPickupDirectoryValue);
      _bundleLifeCycleListener = pBundleLifeCycleListener;
      _bundleDeployTimeoutMinutes = pBundleDeployTimeoutMinutes;
      if (_hotDeployDirectory == null) {
         throw new IllegalStateException(
               String
                     .format(
                           "Web Client bundle deployer was not able to find the server pickup directory at: %s.  Please provide a system property 'instance.dir' that points to the correct location for the server.",
                           hotdeployPickupDirectoryValue)
         );
      }
      // Emptying the pickup directory at start means it holds only files that this instance copies
      // and records in the map.
      if(!FileUtil.cleanupDir(_hotDeployDirectory)) {
         throw new IllegalStateException(
               String.format("Could not delete all files from the pickup directory, check logs for details: %s",
                     _hotDeployDirectory));
      } else if (_logger.isDebugEnabled()) {
         _logger.debug(String.format("Deleted all files from the pickup directory: %s", _hotDeployDirectory));
      }
   }

   @Override
   public void undeploy(List<BundleInfo> bundleInfos) throws Exception {
      final List<Exception> errorList = new ArrayList<Exception>();
      for (final BundleInfo bundleInfo : bundleInfos) {
         try {
            // A timeout is only logged here, unlike in deploy; exceptions from the delete, such as
            // a missing file, are collected instead.
            if (!BlockingUtil.await(deleteBundleFile(bundleInfo), _bundleDeployTimeoutMinutes, TimeUnit.MINUTES)) {
               _logger.error("Timed out waiting for bundle to stop: " + bundleInfo);
            }
         } catch (Exception e) {
            errorList.add(e);
         }
      }

      //Give the server some time to process undeployment of bundle files
      BlockingUtil.sleep(5000);

      // One error is rethrown unchanged, two or more are wrapped in a CompositeException, and none
      // means success.
      if (errorList.size() > 1) {
         throw new CompositeException(errorList);
      } else if (errorList.size() == 1) {
         throw errorList.get(0);
      }
   }

   @Override
   public void deploy(List<BundleInfo> bundleInfos) throws Exception {
      final List<Exception> errorList = new ArrayList<Exception>();
      final Collection<CountDownLatch> unSortedLatches = new ArrayList<CountDownLatch>();
      
      // Sorted bundles are copied and awaited one at a time, so each has started before the next
      // is copied; unsorted ones are copied without waiting and awaited after the loop.
      for (final BundleInfo bundleInfo : bundleInfos) {
         CountDownLatch latch = null;
         try {
            latch = copyBundleFile(bundleInfo);

            //Collect latches for unsorted bundles
            if (!bundleInfo.isSorted()) {
               //do not wait for un-sorted bundles to be started
               unSortedLatches.add(latch);
            } else {
               //wait for the sorted bundles to start
               if (!BlockingUtil.await(latch, _bundleDeployTimeoutMinutes, TimeUnit.MINUTES)) {
                  errorList.add(new Exception("Timed out waiting for bundle to start: " + bundleInfo));
               }
            }
         } catch (Exception e) {
            // When copyBundleFile throws, no latch is kept for that bundle and only the exception
            // is recorded.
            errorList.add(e);
         }
      }

      //wait for all the unsorted bundles to start
      for (final CountDownLatch latch : unSortedLatches) {
         // Each latch gets its own full timeout, so three unsorted bundles with a 5-minute limit
         // can block this loop for up to 15 minutes.
         if (!BlockingUtil.await(latch, _bundleDeployTimeoutMinutes, TimeUnit.MINUTES)) {
            errorList.add(new Exception("Timed out waiting for a bundle to start, see logs for more details"));
         }
      }

      //add all the errors
      errorList.addAll(_bundleLifeCycleListener.getDeployErrors(bundleInfos));

      if (errorList.size() > 1) {
         throw new CompositeException(errorList);
      } else if (errorList.size() == 1) {
         throw errorList.get(0);
      }
   }

   /**
    * Takes the undeployed latch before touching the file. Throws FileNotFoundException when no
    * file is recorded for the id and version or the recorded file is gone, and
    * IllegalStateException when deletion fails.
    */
   private CountDownLatch deleteBundleFile(BundleInfo bundleInfo) throws Exception {
      final CountDownLatch bundleUndeployedLatch = _bundleLifeCycleListener.getBundleUndeployedLatch(bundleInfo);

      final File bundle = retrieveBundleFile(bundleInfo);

      _logger.info(String.format("Deleting bundle file: %s", bundle));

      if (bundle != null && bundle.exists()) {
         if (bundle.delete()) {
            return bundleUndeployedLatch;
         } else {
            throw new IllegalStateException("Unable to delete bundle file: " + bundle);
         }
      } else {
         //bundle file not found; the caller collects this exception
         final FileNotFoundException fileNotFoundException = new FileNotFoundException(
               String.format("File: %s not found for the bundle: %s", bundle, bundleInfo));
         throw fileNotFoundException;
      }
   }

   /**
    * Takes the deployed latch before copying, then copies directly or through the temp directory.
    * Only a successful copy is recorded in the map; a failed copy throws and leaves no entry.
    */
   private CountDownLatch copyBundleFile(BundleInfo bundleInfo) throws IOException {
      final CountDownLatch bundleDeployedLatch = _bundleLifeCycleListener.getBundleDeployedLatch(bundleInfo);

      // Only the source file's name is kept; a clash in the pickup directory gets a sequence
      // suffix.
      final File destinationBundle = createDestinationFile(bundleInfo.getLocation().getName());

      _logger.info(String.format("Copying %s bundle: %s, to destination: %s",
            _tempDirectory == null ? "" : String.format("using temp directory: %s, ", _tempDirectory),
            bundleInfo.getId(), destinationBundle));
      boolean isCopied = false;
      if(_tempDirectory == null){
         isCopied = FileUtil.copyFile(bundleInfo.getLocation(), destinationBundle);
      }
      else{
         //copy through the temp directory into the pickup directory
         isCopied = FileUtil.copyFileUsingTempDir(bundleInfo.getLocation(), destinationBundle, _tempDirectory);
      }
      if (isCopied) {
         addBundleToFileMapping(bundleInfo, destinationBundle);
      } else {
         throw new RuntimeException(String.format("Failure to copy bundle file: %s", bundleInfo));
      }

      return bundleDeployedLatch;
   }

   private void addBundleToFileMapping(final BundleInfo bundleInfo, final File destinationBundle) {
      final IdVersionPair idVersionPair = new IdVersionPair(bundleInfo.getId(), bundleInfo.getVersion());
      _bundleFileByIdVersionPair.put(idVersionPair, destinationBundle);
   }

   private File retrieveBundleFile(final BundleInfo bundleInfo) {
      final IdVersionPair idVersionPair = new IdVersionPair(bundleInfo.getId(), bundleInfo.getVersion());
      return _bundleFileByIdVersionPair.get(idVersionPair);
   }

   /**
    * Returns a free path in the pickup directory by trying suffixes in turn: if app.jar and
    * app-1.jar exist, the recursive call on app-1.jar yields app-2.jar.
    */
   private File createDestinationFile(final String bundleFileNameToCopy) {
      final File tempDestinationBundle = new File(_hotDeployDirectory, bundleFileNameToCopy);
      if (tempDestinationBundle.exists()) {
         final String uniqueBundleFileNameToCopy = getNextSequencedFilename(bundleFileNameToCopy);
         final File uniqueDestinationBundle = new File(_hotDeployDirectory, uniqueBundleFileNameToCopy);
         return uniqueDestinationBundle.exists() ? createDestinationFile(uniqueBundleFileNameToCopy) : uniqueDestinationBundle;
      } else {
         return tempDestinationBundle;
      }
   }

   /**
    * Adds or increments a -N suffix before a .war or .jar extension: app.war becomes app-1.war,
    * app-3.war becomes app-4.war. Names with any other ending match neither pattern, so replace
    * throws IllegalStateException; a sequence too large for an int makes parseInt throw.
    */
   private String getNextSequencedFilename(final String partialUniqueFilename) {
      // The greedy first group takes everything before the last hyphen and number, so my-lib-2.jar
      // splits into my-lib and 2.
      final Pattern uniquePattern = Pattern.compile("(.+)-([0-9]+)\\.(war|jar)");
      final Matcher uniqueMatcher = uniquePattern.matcher(partialUniqueFilename);
      if (uniqueMatcher.matches()) {
         final int sequence = Integer.parseInt(uniqueMatcher.group(2)) + 1;
         return replace(partialUniqueFilename, "$1-" + sequence + ".$3", uniquePattern);
      } else {
         final Pattern nonUniquePattern = Pattern.compile("(.+)\\.(war|jar)");
         return replace(partialUniqueFilename, "$1-1.$2", nonUniquePattern);
      }
   }

   /**
    * Substitutes only after a whole-string match, so the group references in newValue refer to
    * groups that matched.
    */
   private String replace(final CharSequence input, final String newValue, final Pattern pattern) {
      final Matcher matcher = pattern.matcher(input);
      if (matcher.matches()) {
         return matcher.replaceFirst(newValue);
      } else {
         throw new IllegalStateException(String.format("pattern: %s not found in :%s", pattern, input));
      }
   }
}
