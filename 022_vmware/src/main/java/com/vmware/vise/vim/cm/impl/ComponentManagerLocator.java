package com.vmware.vise.vim.cm.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Component manager locator that retrieves the component manager URL using one of the following methods.
 * (1) From AFD
 * (2) Try getting the URL from a back up source which is application configuration service.
 * (3) If one cannot find an URL use a default one.
 */
public class ComponentManagerLocator {

   private static final String CM_URL_KEY = "cm.url";
   private static final Log _logger = LogFactory.getLog(ComponentManagerLocator.class);
   /**
    * Chosen once in the constructor and never replaced. The config-backed source still rereads its
    * URL on every call.
    */
   private ComponentManagerSource _source;

   /**
    * @param configService service to retrieve configuration
    * @param keystoreService retrieves keystore that contains the trusted certificates
    */
   public ComponentManagerLocator(ConfigurationService configService, KeystoreService keystoreService) {
      _source = initCMSource(configService, keystoreService);
   }

   public URI getServiceUri() {
      return _source.getServiceUri();
   }

   public String getThumbprint() {
      return _source.getThumbprint();
   }

   public KeyStore getKeyStore() {
      return _source.getKeyStore();
   }

   /**
    * Try getting the CM source in the following order.
    * <ol>
    * <li>AFD</li>
    * <li>Retreiving the URL of the CM from a back up source which is Vise configuration service </li>
    * <li>default value.</li>
    * </ol>
    *
    * @param configService
    * @param keystoreService
    * @return the component manager source
    */
   private ComponentManagerSource initCMSource(ConfigurationService configService,
         KeystoreService keystoreService) {
      // Try getting the CM source from AFD
      ComponentManagerSource cmSource = AfdCMSource.tryCreate(configService, keystoreService);
      // A null from AFD means it could not supply a source. Only then is the configuration service
      // tried.
      if (cmSource != null) {
         return cmSource;
      }
      _logger.info("Loading component manager url from a back up source.");

      // Try getting the CM URL from a back up source which is Vise configuration service
      cmSource = ConfigServiceSource.tryCreate(configService, keystoreService);
      if (cmSource != null)
         return cmSource;

      // Reached only when neither AFD nor the configuration property gives a source. The result
      // points to the local default URL and has a null thumbprint.
      _logger.warn("Created a default ComponentManagerSource.");
      // Create a default source if unable to retrieve the CM URL from AFD or the back up source.
      return new ComponentManagerSource(keystoreService);
   }

   private static class ConfigServiceSource extends ComponentManagerSource {

      private final ConfigurationService _configService;

      public ConfigServiceSource(ConfigurationService configService, KeystoreService keystoreService) {
         super(keystoreService);
         _configService = configService;
      }

      @Override
      public URI getServiceUri() {
         // Reads the property on each call, so a change after construction takes effect. Returns
         // null if the value has since become empty or does not parse as a URI.
         return toServiceUri(_configService.getProperty(CM_URL_KEY));
      }

      /**
       * Tries to create CM source using configuration service.
       *
       * @param configService
       * @param keystoreService
       * @return CM source if can be initialized with the <code>configService</code> or null
       */
      public static ConfigServiceSource tryCreate(ConfigurationService configService,
            KeystoreService keystoreService) {
         // Only checks that the value is present. A value that fails URI parsing still yields a
         // source whose getServiceUri returns null.
         if (StringUtil.isNullOrEmpty(configService.getProperty(CM_URL_KEY)))
            return null;
         return new ConfigServiceSource(configService, keystoreService);
      }
   }
}
