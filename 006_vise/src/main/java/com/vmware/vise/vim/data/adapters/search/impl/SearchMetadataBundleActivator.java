package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.search.SearchServiceExtensionRegistry;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.osgi.BundleProxyClassLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.w3c.dom.Document;

/**
 * Activator class that listens to bundle events and registers/un-registers search metadata when related bundles
 * are started and stopped respectively.
 * Usage:
 * Create an instance of this class in the bundle activator of the bundle that wants to provide search metadata
 */
public class SearchMetadataBundleActivator {

   private final static Log _logger = LogFactory.getLog(SearchMetadataBundleActivator.class);

   private final SearchServiceExtensionRegistry _searchRegistry;

   private final String _searchMetadataFileName; // metadata file name in bundle

   private final String _sourceLabel; // static identifying source label


   /**
    * Constructor
    * @param bundleContext The current bundle context
    * @param searchRegistry The search registry where meta data will be registered/unregistered
    * @param searchMetadataFileName the metadata file name (xml document)
    * @param sourceLabel A static label that will be used to uniquely identify this source. The registered/unregistered meta data will be
    * identified by this source label concatenated with the bundle id of the metadata file
    */
   public SearchMetadataBundleActivator(BundleContext bundleContext, SearchServiceExtensionRegistry searchRegistry, String searchMetadataFileName, String sourceLabel) {
      // sourceLabel is not checked here.
      ValidationUtil.paramsNotNull(bundleContext, searchRegistry, searchMetadataFileName);

      _searchRegistry = searchRegistry;
      _searchMetadataFileName = searchMetadataFileName;
      _sourceLabel = sourceLabel;

      // create a SingleThreadExecutor to hold the search metadata loading task, and shut it down immediately.
      ExecutorService loadMetadataExecutor = Executors.newSingleThreadExecutor();
      // The loading runs on its own thread so the constructor returns without waiting; shutdown()
      // still lets this submitted task finish, then the thread ends.
      loadMetadataExecutor.submit(new LoadMetadataTask(bundleContext));
      loadMetadataExecutor.shutdown();
   }


   private void registerBundleSearchMetadata(Bundle bundle) {
      assert bundle != null;

      InputStream is = null;
      // The path is taken from the root of the bundle's own entries.
      URL url = bundle.getEntry("/" + _searchMetadataFileName);

      if (url == null) {
         // bundle does not have the metadata file, just return as there is nothing to do
         return;
      }
      try {
         is = url.openStream();
      } catch (Exception e) {
         _logger.error("Could not open input stream for URL: " + url.toString(), e);
      }

      // Open and parse failures are only logged; the bundle then stays unregistered.
      if (is == null) {
         return;
      }

      Document xmlDoc = null;
      try {
         xmlDoc = XMLUtil.loadXmlFile(is);
      } catch (Exception e) {
         _logger.error("Error loading xml file from location: " + _searchMetadataFileName, e);
      }

      if (xmlDoc == null) {
         return;
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("loading metadata from file: " + _searchMetadataFileName);
      }

      BundleProxyClassLoader bundleProxyClassLoader = BundleProxyClassLoader.createBundleProxyClassLoader(bundle);

      String bundleSourceLabel = getSourceId(bundle);

      _searchRegistry.registerMetadata(bundleSourceLabel, xmlDoc, bundleProxyClassLoader, null);
   }

   private void unregisterBundleSearchMetadata(Bundle bundle) {
      assert (bundle != null);

      String bundleSourceLabel = getSourceId(bundle);
      // This runs for every stopped bundle, including ones that never had a metadata file.
      _searchRegistry.unregisterMetadata(bundleSourceLabel);
   }

   private String getSourceId(Bundle bundle) {
      // The id is the label, "::" and the bundle id, e.g. label "vc" and bundle 42 give "vc::42".
      // The label is not null-checked; a null label yields "null::42".
      return _sourceLabel + "::" + bundle.getBundleId();
   }

   /**
    * A BundleListener that triggers when a bundle is started or stopped and registers or unregisters the search meta data accordingly.
    */
   private class SearchMetadataBundleListener implements BundleListener {

      @Override
      public void bundleChanged(BundleEvent event) {
         ValidationUtil.paramsNotNull(event);

         Bundle bundle = event.getBundle();
         int eventType = event.getType();

         // All other event types are ignored.
         if (eventType == BundleEvent.STARTED) {
            // bundle started, register meta data
            registerBundleSearchMetadata(bundle);

         } else if (eventType == BundleEvent.STOPPED) {
            // bundle stopped, un-register meta data
            unregisterBundleSearchMetadata(bundle);
         }
      }

   }

   /**
    * Task that loads search metadata across all starting and active bundles when the activator is created.
    */
   private class LoadMetadataTask implements Runnable {

      private final BundleContext _bundleContext;

      LoadMetadataTask(BundleContext bundleContext) {
         assert (bundleContext != null);
         _bundleContext = bundleContext;
      }

      /**
       * The listener is added before the bundle list is read, so a bundle that starts in between
       * is still seen. Such a bundle can reach registerMetadata twice under the same source id.
       */
      @Override
      public void run() {
         // enlist in the Bundle Event notification list
         _bundleContext.addBundleListener(new SearchMetadataBundleListener());

         // get a list of available bundles
         Bundle[] bundles = _bundleContext.getBundles();

         // iterate over each bundle, parse its metadata file and register the search metadata
         // note: only process STARTING and ACTIVE bundles
         for (Bundle bundle : bundles) {
            int bundleState = bundle.getState();

            // State is a bit flag, so this mask keeps only STARTING and ACTIVE bundles; INSTALLED,
            // RESOLVED and STOPPING ones are skipped until a STARTED event arrives.
            if ((bundleState & (Bundle.STARTING | Bundle.ACTIVE)) != 0) {
               registerBundleSearchMetadata(bundle);
            }
         }
      }
   }
}
