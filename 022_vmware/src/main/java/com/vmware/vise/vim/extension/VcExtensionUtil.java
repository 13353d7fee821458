package com.vmware.vise.vim.extension;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class used to retrieve information about proxy servers.
 */
public class VcExtensionUtil {

   private static final Log _logger =
         LogFactory.getLog(VcExtensionUtil.class);

   private static final String HTTP_ENABLED = "allowHttp";
   /**
    * This String is used as a delimeter in extension IDs. Anything after the
    * delimeter is extension-specific content.
    */
   private static final String EXTENSION_ID_DELIMETER = "$$$";

   // SRM extension IDs are reduced to this prefix.
   private static final String SRM_EXTENSION_ID_PREFIX = "com.vmware.vcDr";

   /**
    * This instance exists only to create the inner ProxyAuthenticator.
    */
   private static final VcExtensionUtil _instance = new VcExtensionUtil();

   class ProxyAuthenticator extends Authenticator {
      private String user, password;

      // constructor for a ProxyAuthenticator object
      public ProxyAuthenticator(String user, String password){
         this.user = user;
         this.password = password;
      }


     @Override
     protected PasswordAuthentication getPasswordAuthentication(){
         // The stored values are returned only on proxy authentication requests.
         if (getRequestorType() != Authenticator.RequestorType.PROXY) {
            return null;
         }
         return new PasswordAuthentication(user, password.toCharArray());
     }

   }

   /**
    * Check if the allowHttp property in webclient.properties is set to
    * true.
    *
    * @param configSvc configurationService to check properties.
    * @return Boolean
    */
   public static Boolean isHttpDownloadAllowed(ConfigurationService configSvc) {
      String propVal = "false";
      if (configSvc != null && configSvc.getProperty(HTTP_ENABLED) != null) {
         propVal = configSvc.getProperty(HTTP_ENABLED);
      }
      // A missing config or property counts as false. The match ignores case but not whitespace,
      // so "TRUE" is accepted and " true" is not.
      return propVal.toLowerCase().equals("true");
   }

   /**
    * Extension keys may carry extension-specific content after a delimeter.
    * This filtration function enables the "real" extension ID to be
    * determined.
    *
    * @param id
    *           The string from which currently has to be filtered
    * @return
    *           The ID extension without any extra specific data
    */
   static String filterExtensionSpecificContent(String id) {
      if (id == null) {
         return null;
      }

      /*
       * If this is an SRM extension, always return the processed ID
       */
      if (id.startsWith(SRM_EXTENSION_ID_PREFIX)) {
         // The prefix is checked before the delimiter, so every key starting with it, with or
         // without extra content, collapses to the same id.
         return SRM_EXTENSION_ID_PREFIX;
      }

      /*
       * Otherwise look for the delimeter and return everything up to it.
       */
      int offset = id.indexOf(EXTENSION_ID_DELIMETER);
      if (offset == -1) {
          return id;
      } else {
         // For example, "ext.a$$$x" gives "ext.a", while "$$$x" gives "", which getVcPackageInfo
         // rejects as empty.
         String filteredId = id.substring(0, offset);

         _logger.info("Returning filtered id: " + filteredId + "from " + id);
         return filteredId;
      }
   }

  /**
    * Get the http proxy server.
    *
    * @param configurationService
    * @return httpProxy the proxy server if the proxy host and port in
    *         webclient.properties is set properly, null otherwise.
    */
   public static Proxy getHttpProxy(ConfigurationService configurationService) {

      if (configurationService == null) {
         return null;
      }

      Proxy httpProxy = null;
      try {
         String proxyHost = configurationService.getProperty("proxyHost");
         String proxyPort = configurationService.getProperty("proxyPort");

         // A proxy is built only when both host and port are set.
         if (!StringUtil.isNullOrEmpty(proxyHost)
               && !StringUtil.isNullOrEmpty(proxyPort)) {
               // A non-numeric port throws NumberFormatException, which is caught below and leaves
               // no proxy.
               InetSocketAddress httpProxyAddr = new InetSocketAddress(
                  proxyHost, Integer.valueOf(proxyPort));
               httpProxy = new Proxy(Proxy.Type.HTTP, httpProxyAddr);


               String proxyUser =
                  configurationService.getProperty("proxyUser");
               String proxyPassword =
                  configurationService.getProperty("proxyPassword");
               if ((proxyUser != null) && (proxyPassword != null)) {
                  // Replaces the JVM-wide default Authenticator on each call where both values are
                  // non-null, even when they are empty. This affects every URL connection in the
                  // process.
                  Authenticator.setDefault(_instance.new ProxyAuthenticator(proxyUser, proxyPassword));
               }
         } else if (!StringUtil.isNullOrEmpty(proxyHost)
                  || !StringUtil.isNullOrEmpty(proxyPort)) {
               // One is defined but not the other is not expected.
               _logger.error("Missing proxyHost or proxyPort in webclient.properties");
            }
         } catch (final Exception e) {
            // Treat as no proxy.
            _logger.error("Invalid proxyHost or proxyPort values in webclient.properties  ", e);
         }

         return httpProxy;
   }
}
