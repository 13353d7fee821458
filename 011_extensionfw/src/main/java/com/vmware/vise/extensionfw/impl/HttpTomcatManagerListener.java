/*
 * Deploys and undeploys web archives by sending GET requests to the Tomcat manager application's
 * text interface. The listener creates one HttpTomcatManager on first use and reuses it; its
 * constructor reads port, managerApp and userpass from the h5-manager.properties classpath
 * resource. Each request URL combines the host name with those properties, is sent with basic
 * authentication, and the whole reply is read and logged. IOExceptions from building the URL or
 * from the request are logged, not thrown to the caller.
 */
package com.vmware.vise.extensionfw.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.catalina.Host;
import org.apache.catalina.util.ContextName;

/**
 * HTTP Tomcat manager application - tomcat manager over HTTP provides users
 * with web-based application installation and management features. These
 * features are also accessible through a simple set of HTTP requests. These
 * requests can be easily generated using command line utilities.
 */

public class HttpTomcatManagerListener extends TomcatManagerListener {

   /**
    * Created on the first createManager call and returned for every later one, so the Host given
    * first is the one used in all request URLs.
    */
   private TomcatManager _manager;

   @Override
   protected TomcatManager createManager(Host host) {
      if(_manager == null) {
         _manager = new HttpTomcatManager(host);
      }
      return _manager;
   }

   private class HttpTomcatManager implements TomcatManager {
      private Properties                   _properties;
      /**
       * Receives each context whose deploy request got a readable reply.
       */
      private CopyOnWriteArrayList<ContextName> _deployedWarContexts = new CopyOnWriteArrayList<ContextName>();
      private static final String          MANAGER_PROPERTIES         = "h5-manager.properties";
      private Host                         _host;

      protected HttpTomcatManager(Host host) {
         _host = host;
         // A missing or unreadable resource is only logged here; the properties are read once for
         // the lifetime of this manager.
         loadProperties();
      }

      @Override
      public void deploy(PrintWriter writer, String contextPath, ContextName contextName,
            String originalURL, boolean update) {
         try {
            // A malformed URL throws MalformedURLException, an IOException, so it is logged the
            // same way as a failed request.
            StringBuffer response = getResponse(new URL(
                  getManagerServletDeployURL(originalURL)));
            // An HTTP error status makes getInputStream throw, so only contexts whose request
            // succeeded reach this list.
            _deployedWarContexts.add(contextName);
            _logger.info("Finished deploying war context " + contextName + " response: " + response);
         } catch(IOException e) {
            _logger.error("Can't deploy war: " + originalURL, e);
         }
      }

      @Override
      public void undeploy(PrintWriter writer, ContextName contextName) {
         try {
            // The context name is inserted as the path parameter unchanged; no leading slash or
            // space encoding is added, unlike the deploy URL.
            StringBuffer response = getResponse(new URL(
                  getManagerServletUndeployURL(contextName.getName())));
            _logger.info("Finished un-deploying war context " + contextName + "response: " + response);
         } catch(IOException e) {
            _logger.error("Can't un-deploy war: " + contextName, e);
         }
      }

      private void loadProperties() {
         // properties file with manager properties has already been processed
         if(_properties != null) {
            return;
         }

         InputStream stream = null;
         try {
            stream = getClass().getClassLoader().getResourceAsStream(
                  MANAGER_PROPERTIES);
            if(stream == null) {
               _logger.warn("There are no properties to load from file: "
                     + MANAGER_PROPERTIES);
               return;
            }

            // Assigned before load, so a load that fails partway leaves an empty or partly filled
            // set rather than null.
            _properties = new Properties();
            _properties.load(stream);

         } catch(Exception e) {
            _logger.debug("Manager Properties loading failed", e);

         } finally {
            if(stream != null) {
               try {
                  // A failure while closing is ignored, since the properties have already been
                  // read or the error logged.
                  stream.close();
               } catch(Exception e) {
               }
            }
         }
      }

      private String getAppContextName(String path) {
         // Keeps the file name after the last separator, then cuts at the first dot:
         // "/opt/plugins/sample-ui.war" gives "sample-ui", and "a.b.war" gives "a". The name must
         // contain a dot.
         String contextName = path.substring(path
               .lastIndexOf(File.separator) + 1);
         // name of context excluding the extension
         return contextName.substring(0, contextName.indexOf('.'));
      }

      /**
       * Creates servlet path for deploying application on Tomcat
       */
      private String getManagerServletDeployURL(String path) {
         StringBuilder url = new StringBuilder();
         url.append("http://%s:%s/%s/text/deploy?path=/%s&war=file:%s");
         // this is not the most optimal way of replacing empty space
         // but since there is only one occurrence String.replace() is used
         return String.format(
               url.toString(),
               _host.getName(), _properties.getProperty("port"),
               _properties.getProperty("managerApp"), getAppContextName(path), 
               path.replace(" ", "%20"));
      }

      private String getManagerServletUndeployURL(String path) {
         StringBuilder url = new StringBuilder();
         url.append("http://%s:%s/%s/text/undeploy?path=%s");
         return String.format(url.toString(), _host.getName(),
               _properties.getProperty("port"),
               _properties.getProperty("managerApp"), path);
      }

      /**
       * Gives server response by reading from reader object obtained from
       * http url connection
       */
      private StringBuffer getResponse(URL url) throws IOException {
         HttpURLConnection conn = createConnection(url);
         // InputStreamReader decodes with the platform default charset; the reader is closed in
         // the finally block even if reading fails.
         BufferedReader reader = new BufferedReader(new InputStreamReader(
               conn.getInputStream()));
         String line;
         StringBuffer response = new StringBuffer();
         try {
            while((line = reader.readLine()) != null) {
               // Lines are joined without separators, so a multi-line reply is logged as a single
               // line.
               response.append(line);
            }
         } finally {
            reader.close();
         }
         return response;
      }

      /**
       * Creates Http connection and sets properties for connection
       */
      private HttpURLConnection createConnection(URL url)
            throws IOException, ProtocolException {
         HttpURLConnection connection = (HttpURLConnection) url
               .openConnection();
         // Nothing is ever written to the output stream, so the request is sent with the GET
         // method set below.
         connection.setDoOutput(true);
         connection.setRequestMethod("GET");
         connection.setRequestProperty("Content-Type", "text/plain");
         connection.setRequestProperty("charset", "utf-8");
         // The userpass value is encoded as bytes in the platform default charset and sent Base64
         // encoded as the Basic credential.
         connection.setRequestProperty(
               "Authorization",
               "Basic "
                     + Base64.getEncoder()
                           .encodeToString(_properties.getProperty("userpass")
                                 .getBytes()));
         return connection;
      }
   }
}
