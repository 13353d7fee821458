package com.vmware.vise.vim.extension.util;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class for web client extension.
 */
public class VcExtensionUtil {
   private static final Log _logger = LogFactory.getLog(VcExtensionUtil.class);

   private static final String HTTP_ENABLED = "allowHttp";
   private static final String EXTENSION_ID_DELIMETER = "$$$";
   private static final VcExtensionUtil _instance = new VcExtensionUtil();

   /**
    * Utility method for determining if plugin downloads should be allowed over
    * HTTP. The value of the allowHttp property from the configuration service
    * is checked.
    *
    * @param configurationService
    *           the configuration service, from which to read the allowHttp
    *           property
    *
    * @return true if allowHttp property is true, false if the property is
    *         missing or has any other value.
    */
   public static Boolean isHttpDownloadAllowed(ConfigurationService configurationService) {
      // A missing service or property leaves "false". The comparison ignores case, so "TRUE" and
      // "True" also allow HTTP.
      String isHttpAllowed = "false";

      if (configurationService != null &&
            configurationService.getProperty(HTTP_ENABLED) != null) {
         isHttpAllowed = configurationService.getProperty(HTTP_ENABLED);
      }

      return isHttpAllowed.toLowerCase().equals("true");
   }

   /*
    * Util method to get filtered id. This will filter extension specific content
    * in the uid if any (E.X: *$$$ESXLCMResource)
    *
    * @param inputString, String containing uid and extension specific content
    *
    * @return uid after filtering extension specific content
    */
   public static String filterExtensionSpecificContent(String inputString) {
      if (inputString == null) {
         return null;
      }
      // The delimiter is matched as a literal text, not a pattern, and the input is cut at its
      // first occurrence. For example, "vm-1$$$Res" gives "vm-1". Input without the delimiter is
      // returned unchanged.
      int delimeterIndex = inputString.indexOf(EXTENSION_ID_DELIMETER);
      if (delimeterIndex == -1) {
         return inputString;
      }
      String trimmed = inputString.substring(0, delimeterIndex);
      _logger.info("Returning filtered id: " + trimmed + "from " + inputString);
      return trimmed;
   }

   /**
    * Returns the http proxy instance from the provided configuration
    * service.  It is responsible for setting the proxy authenticator
    * if there is any.
    *
    * @param configurationService
    *           the configuration service, from which to read the
    *           proxy properties.
    */
   public static Proxy getHttpProxy(
         ConfigurationService configurationService) {
      if (configurationService == null) {
         return null;
      }

      Proxy httpProxy = null;

      try {
         String proxyHost = configurationService
               .getProperty("proxyHost");
         String proxyPortStr = configurationService
               .getProperty("proxyPort");

         // A proxy is built only when both host and port are set. If only one of them is set, an
         // error is logged and null is returned.
         if (!StringUtil.isNullOrEmpty(proxyHost)
               && !StringUtil.isNullOrEmpty(proxyPortStr)) {
            // A non-numeric port, or a port outside the valid socket range, throws. The catch
            // below logs it and returns null.
            int port = Integer.valueOf(proxyPortStr);
            InetSocketAddress proxyAddress = new InetSocketAddress(proxyHost,
                  port);
            httpProxy = new Proxy(Proxy.Type.HTTP, proxyAddress);
            String proxyUser = configurationService
                  .getProperty("proxyUser");
            String proxyPassword = configurationService
                  .getProperty("proxyPassword");
            if (proxyUser != null && proxyPassword != null) {
               // Authenticator.setDefault is JVM-wide, so this replaces the default authenticator
               // for every connection in the process, on every call that has credentials. The
               // inner class needs an enclosing instance, which is why _instance is used.
               Authenticator.setDefault(_instance.new ProxyAuthenticator(
                     proxyUser, proxyPassword));
            }
         } else {
            if (!StringUtil.isNullOrEmpty(proxyHost)
                  || !StringUtil.isNullOrEmpty(proxyPortStr)) {
               _logger.error("Missing proxyHost or proxyPort in webclient.properties");
            }
         }
      } catch (Exception e) {
         _logger.error(
               "Invalid proxyHost or proxyPort values in webclient.properties  ",
               e);
      }

      return httpProxy;
   }

   class ProxyAuthenticator extends Authenticator {
      private String user;
      private String password;

      public ProxyAuthenticator(String user, String password) {
         this.user = user;
         this.password = password;
      }

      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
         // Only proxy authentication requests get the stored values. The password is never null
         // here, because getHttpProxy creates this only after checking both user and password.
         if (getRequestorType() != Authenticator.RequestorType.PROXY) {
            return null;
         }
         return new PasswordAuthentication(user, password.toCharArray());
      }
   }
}
