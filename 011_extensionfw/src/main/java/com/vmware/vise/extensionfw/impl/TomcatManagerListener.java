package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleDeployer;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.extensionfw.ExtensionManager;
import com.vmware.vise.util.IdVersionPair;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Server;
import org.apache.catalina.util.ContextName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.service.event.Event;

/**
 * Utility class which listens for Tomcat server lifecycle events. Upon
 * receiving the Tomcat started event it obtains a Tomcat manager reference
 * for the default host to be used subsequently for programmatic
 * deployment/undeployment of WARs.
 */
public abstract class TomcatManagerListener implements LifecycleListener {

   /** Log accessor */
   protected Log _logger = LogFactory.getLog(getClass());

   /** Reference to Tomcat manager */
   private TomcatManager _manager;
   /** Logging writer */
   private PrintWriter _writer;
   /** Bundle deployer instance */
   private final BundleDeployer bundleDeployer = new InternalBundleDeployer();

   /**
    * Implementation of the lifecycle interface, listens for 'after_start'
    * event and upon receiving one obtains reference to the Tomcat manager and
    * activates the extension bundle activator.
    * 
    * @param event
    *           server lifecycle event
    */
   public void lifecycleEvent(LifecycleEvent event) {
      String type = event.getType();
      // server fully started
      if (Lifecycle.AFTER_START_EVENT.equals(type)) {
         Server server = (Server) event.getSource();
         // Only the first service's engine and its default host get a manager; other services and
         // hosts are not used.
         Engine engine = server.findServices()[0].getContainer();
         Host host = (Host) engine.findChild(engine.getDefaultHost());

         // obtain reference to Tomcat manager
         _manager = createManager(host);
         _writer = new PrintWriter(new LogWriter());
         // Activating our Bundle Activator, which deploys the plugin packages through the
         // Tomcat manager.
         ExtensionManager.getInstance().setBundleDeployer(bundleDeployer);
         new ExtensionBundleActivator(null).handleEvent(new Event(
               ExtensionBundleActivator.USER_REGION_EVENT, (Map<String, ?>) null));
      }
   }

   /**
    * Creates TomcatManager
    * 
    * @param host
    *           Tomcat host
    * @return tomcat manager
    */
   protected abstract TomcatManager createManager(Host host);

   /**
    * Deploys WAR archive to the server
    * 
    * @param warPath
    *           String path to the WAR archive associated with the ExtensionFw
    * @param update
    *           indicates whether this is an update of existing war
    */
   protected void deploy(String warPath, boolean update) {
      // The context name comes from the file name alone, so undeploy() given just that name
      // reaches the same context.
      _manager.deploy(_writer, null, new ContextName(new File(warPath).getName(), true), warPath, update);
   }

   /**
    * Undeploys WAR archive from server
    * 
    * @param warPath
    *           name of the WAR archive associated with the ExtensionFw
    */
   protected void undeploy(String warPath) {
      // Takes an archive name, not a path; callers pass the file name that deploy() used for the
      // context.
      _manager.undeploy(_writer, new ContextName(warPath, true));
   }

   /**
    * Represents tomcat manager
    */
   protected interface TomcatManager {
      /**
       * Deploys WAR to the Tomcat instance
       * 
       * @param writer
       *           output writer
       * @param config
       *           configuration
       * @param cname
       *           context name
       * @param path
       *           path
       * @param update
       *           indicates whether this is an update of existing war
       */
      void deploy(PrintWriter writer, String config, ContextName cname, String path, boolean update);

      /**
       * Undeploys WAR from the Tomcat instance
       * 
       * @param writer
       *           output writer
       * @param cname
       *           context name
       */
      void undeploy(PrintWriter writer, ContextName cname);
   }

   /**
    * <code>Writer</code> which forwards its output to the log
    */
   private class LogWriter extends Writer {
      private boolean _closed;

      public LogWriter() {
         // Writer's synchronized helpers lock on the shared logger instead of on this writer.
         this.lock = _logger;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void write(char[] cbuf, int off, int len) throws IOException {
         // Once closed, write and flush throw IOException; calling close again does nothing.
         if (_closed) {
            throw new IOException("Writer is closed"); //$NON-NLS-1$
         }
         // There is no line buffering, so each chunk becomes its own info entry. A println can log
         // its text and its line separator as separate entries.
         _logger.info(String.copyValueOf(cbuf, off, len));
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void flush() throws IOException {
         // Nothing is buffered, so flush only checks the closed state.
         if (_closed) {
            throw new IOException("Writer is closed"); //$NON-NLS-1$
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void close() {
         _closed = true;
      }
   }

   /**
    * The deployer given to the activator; it handles only WAR archives and passes them to the
    * enclosing Tomcat manager.
    */
   private class InternalBundleDeployer implements BundleDeployer {

      /**
       * Names of WAR archives pending redeployment
       */
      private final List<String> _warsPendingUndeploy = new CopyOnWriteArrayList<String>();

      public InternalBundleDeployer() {
      }

      /**
       * {@inheritDoc}
       */
      public void deploy(List<BundleInfo> bundleInfos) throws Exception {
         for (BundleInfo bundleInfo : bundleInfos) {
            URL url = bundleInfo.getLocation().toURI().toURL();
            File file = null;

            try {
               file = new File(url.toURI());
            } catch (URISyntaxException ex) {
               file = new File(url.getPath());
            }

            // Non-WAR URLs are skipped without logging and are not counted as deployed.
            if (!file.getName().endsWith(".war")) {
               continue;
            }

            final String archiveName = file.getName();

            try {

               /**
                * Clean up possible residue in _warsPendingUndeploy collection
                */
               boolean isRedeploy = _warsPendingUndeploy.contains(archiveName);

               // An archive name recorded by an earlier undeploy turns this into an update of the
               // existing WAR.
               TomcatManagerListener.this.deploy(file.getPath(), isRedeploy);

            } catch (Exception ex) {
               _logger.error("Failed to deploy bundle from - " + url); //$NON-NLS-1$
               throw ex;
            } finally {
               // The pending name is removed whether the deploy succeeds or throws, so it never
               // carries over to a later deploy.
               _warsPendingUndeploy.remove(archiveName);
            }

            _logger.info("Deployed bundle - " + url); //$NON-NLS-1$
         }
      }

      /**
       * {@inheritDoc}
       */
      public void undeploy(List<BundleInfo> bundleInfos) throws Exception {
         ExtensionManager mgr = ExtensionManager.getInstance();

         for (BundleInfo bundleInfo : bundleInfos) {
            IdVersionPair bundle = bundleInfo.getBundleRef();
            BundleInfo info = mgr.getBundleInfo(bundle);
            if (info == null) {
               _logger.warn("Can't undeploy, bundle info not found for - " + bundle); //$NON-NLS-1$
               continue;
            }

            String archiveName = info.getLocation().getName();

            /**
             * Here, neither stop() nor undeploy() is supposed to throw an
             * exception. But if it will happen potential residue in
             * _warsPendingUndeploy will be cleaned up in deploy() method.
             */
            _warsPendingUndeploy.add(archiveName);
            // The extension manager is told the bundle stopped before the WAR is removed from
            // Tomcat.
            mgr.bundleStopped(info);
            TomcatManagerListener.this.undeploy(archiveName);
         }
      }

   }

}
