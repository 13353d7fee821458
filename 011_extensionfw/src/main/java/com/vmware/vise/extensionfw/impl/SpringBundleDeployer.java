package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.BundleDeployer;
import com.vmware.vise.extensionfw.BundleInfo;
import com.vmware.vise.util.IdVersionPair;

import java.net.URL;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>SpringBundleDeployer</code> uses the dm Server deployer MBean
 * to deploy a given URL to dm Server.
 *
 * This class needs to have the URL of bundle jar passed to it, in order to
 * deploy it.
 *
 * NOTE: This class uses a JMX connection for deploying
 * and undeploying the bundle.
 *
 */
public class SpringBundleDeployer implements BundleDeployer {
   private String              _host;
   /**
    * 0 means unset. The port then comes from JMX_PORT_PROPERTY on the first connection and is
    * cached.
    */
   private int                 _jmxPort                    = 0;
   private static final String JMX_CONNECTOR_URL           = "service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi";
   private static final String DEPLOYER_MBEAN_NAME         = "org.eclipse.virgo.kernel:category=Control,type=Deployer";
   private static final String DEPLOY_OPERATION_NAME       = "deploy";
   private static final String UNDEPLOY_OPERATION_NAME     = "undeploy";
   private static final Log    _logger                     = LogFactory
                                                                  .getLog(SpringBundleDeployer.class);
   // property that holds the jmx port info
   private static final String JMX_PORT_PROPERTY           = "com.sun.management.jmxremote.port";

   public SpringBundleDeployer() {
   }

   public String getHost() {
      return _host;
   }

   public void setHost(String host) {
      this._host = host;
   }

   public int getJmxPort() {
      return _jmxPort;
   }

   public void setJmxPort(int jmxPort) {
      this._jmxPort = jmxPort;
   }

   /**
    * Deploy the bundle jar
    *
    * @param bundleUrls the list of urls to be deployed.
    * @throws Exception the last error met while deploying
    */
   @Override
   public void deploy(List<BundleInfo> bundleInfos) throws Exception {
      Exception exp = null;

      // An empty list returns without opening a connection.
      if(bundleInfos.isEmpty()) {
         // Nothing to be deployed. Abort
         return;
      }

      // Connection errors are logged. With no connection, nothing is deployed and an
      // exception reaches the caller.
      DmServerConnectionAcquirer dmServerConnectionAcquirer = new DmServerConnectionAcquirer();
      MBeanServerConnection dmServerConnection = dmServerConnectionAcquirer
            .getConnection();

      // Try and deploy bundle jars
      if(dmServerConnection != null) {
         for(BundleInfo bundleInfo : bundleInfos) {
            URL bundleUrl = bundleInfo.getLocation().toURI().toURL();
            try {
               deployBundle(bundleUrl, dmServerConnection);
            } catch(Exception exceptionToCache) {
               // Deployment continues after a failure, so one bad bundle does not stop the rest.
               // Earlier exceptions are only logged.
               exp = exceptionToCache;
               _logger.error("Error deploying " + bundleUrl, exceptionToCache);
            }
         }
      } else {
         exp = new Exception("Error creating a JMX connection to dm Server");
      }

      // Close the connection
      dmServerConnectionAcquirer.release();

      // Rethrow caught exception. Use the last one caught ignoring any
      // previous exception
      if(exp != null) {
         // Thrown only after the connector has been released.
         throw exp;
      }
   }

   @Override
   public void undeploy(List<BundleInfo> bundleData) throws Exception {
      Exception exp = null;

      // An empty list returns without opening a connection.
      if(bundleData.isEmpty()) {
         // Nothing to be undeployed. Abort
         return;
      }

      DmServerConnectionAcquirer dmServerConnectionAcquirer = new DmServerConnectionAcquirer();
      MBeanServerConnection dmServerConnection = dmServerConnectionAcquirer
            .getConnection();

      // Try and undeploy bundles
      if(dmServerConnection != null) {
         for(BundleInfo bundleInfo : bundleData) {
            IdVersionPair bundleToUndeploy = bundleInfo.getBundleRef();
            try {
               undeployBundle(bundleToUndeploy, dmServerConnection);
            } catch(Exception exceptionToCache) {
               exp = exceptionToCache;
               _logger.error("Error undeploying " + bundleToUndeploy,
                     exceptionToCache);
            }
         }
      } else {
         exp = new Exception("Error creating a JMX connection to dm Server");
      }

      // Close the connection
      dmServerConnectionAcquirer.release();

      // Rethrow caught exception. Use the last one caught ignoring any
      // previous exception
      if(exp != null) {
         throw exp;
      }
   }

   /**
    * Deploys a bundle by calling the 'deploy' operation of the Virgo
    * Deployer mbean with the bundle URL as an argument.
    * The "false" is passed as the operation's boolean argument.
    */
   private void deployBundle(URL artifactUrl,
         MBeanServerConnection connection) throws Exception {
      // The signature must match the MBean operation's parameter types. The primitive "boolean" is
      // named, and the boxed false is accepted for it.
      connection.invoke(
            ObjectName.getInstance(DEPLOYER_MBEAN_NAME),
            DEPLOY_OPERATION_NAME,
            new Object[] { artifactUrl.toString(), false },
            new String[] { "java.lang.String", "boolean" });
   }

   /**
    * Undeploys a bundle by calling the 'undeploy' operation of the Virgo
    * Deployer mbean with the bundle id and version.
    */
   private void undeployBundle(IdVersionPair artifactIdVersion,
         MBeanServerConnection connection) throws Exception {
      // Id and version are passed as two separate strings.
      connection.invoke(
            ObjectName.getInstance(DEPLOYER_MBEAN_NAME),
            UNDEPLOY_OPERATION_NAME,
            new Object[] { artifactIdVersion.getId(),
                  artifactIdVersion.getVersion() }, new String[] {
                  "java.lang.String", "java.lang.String" });
   }

   /**
    * Encapsulates logic to connect to dm Server via jmxrmi URL.
    * This also maintains a reference to the connection to be released
    * eventually.
    *
    */
   private class DmServerConnectionAcquirer {
      private JMXConnector           _connector  = null;
      private MBeanServerConnection  _connection = null;

      public DmServerConnectionAcquirer() {
         try {
            _connector = getJMXConnector();
            // If getJMXConnector throws, _connector stays null and release does nothing. If only
            // this call throws, release still closes the connector.
            _connection = _connector.getMBeanServerConnection();
         } catch(Exception e) {
            _logger.error("Error creating a JMX connection to dm Server", e);
         }
      }

      public MBeanServerConnection getConnection() { return _connection; }

      public void release() {
         try {
            if(_connector == null) {
               return;
            }
            _connector.close();
         } catch(Exception e) {
            _logger.error("Error closing JMX connector", e);
         }
      }

      private JMXConnector getJMXConnector() throws Exception {
         int jmxPort = getJmxPort();
         // An explicitly set port takes precedence. A non-numeric property value throws
         // NumberFormatException, which the constructor logs.
         if(jmxPort == 0) {
            String port = System.getProperty(JMX_PORT_PROPERTY);
            if(port == null) {
               throw new Exception("The system property " + JMX_PORT_PROPERTY + " is not defined.");
            }
            jmxPort = Integer.parseInt(port);
            // cache the jmx port for later use
            setJmxPort(jmxPort);
         }
         String jmxUrl = String.format(JMX_CONNECTOR_URL, getHost(), jmxPort);
         // Null environment: no credentials are sent.
         return JMXConnectorFactory.connect(new JMXServiceURL(jmxUrl), null);
      }
   }
}
