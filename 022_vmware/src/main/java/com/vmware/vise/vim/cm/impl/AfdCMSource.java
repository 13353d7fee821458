package com.vmware.vise.vim.cm.impl;

import com.vmware.af.VmAfClient;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for providing service URI of Component Manger Service by querying VM AFD daemon
 * on same machine.
 */
public class AfdCMSource extends ComponentManagerSource {

   private static final Log _logger = LogFactory.getLog(AfdCMSource.class);
   private static final String AFD_DISABLED = "afd.disabled";

   private URI _serviceUri;


   public AfdCMSource(KeystoreService keystoreService) {
      super(keystoreService);
   }

   /**
    * Lazily resolves the URI once and caches it. A null result is not cached, so a failed lookup
    * is retried on the next call. Synchronization keeps concurrent callers from querying the
    * daemon twice.
    */
   @Override
   public synchronized URI getServiceUri() {
      if (_serviceUri == null) {
         _serviceUri = getCMUrl();
      }

      return _serviceUri;
   }

   /**
    * Tries to create instance of AfdCMSource if possible. If not returns null.
    *
    * @param configurationService
    * @param keystoreService
    * @return new instance of AfdCMSource.
    */
   public static ComponentManagerSource tryCreate(ConfigurationService configurationService,
                                                  KeystoreService keystoreService) {
      AfdCMSource result = null;
      // Any value other than "true" (case-insensitive), including a missing property, leaves AFD
      // enabled. Callers must handle a null result.
      if (!isAfdDisabledInConfig(configurationService)) {
         result = new AfdCMSource(keystoreService);
      }

      return result;
   }

   /**
    * Check whether AfdCMSource should be created and used.
    *
    * @param configurationService provides access to configuration.
    * @return true if AFD is disabled in the configuration.
    */
   private static boolean isAfdDisabledInConfig(ConfigurationService configurationService) {
      String afdDisabled = configurationService.getProperty(AFD_DISABLED);
      // Boolean.parseBoolean returns false for null, so an absent property means "not disabled".
      return Boolean.parseBoolean(afdDisabled);
   }

   /**
    * Returns CM service URL. Gets the URL from VM AFD service based on the local host.
    * Note that this URL is in AFD specific format. (sample http://CM_server_DNS_name:8080/cm/sdk)
    *
    * @return CM service URL in AFD format.
    */
   private URI getCMUrl() {
      try {
         // CM is as service insider virtual center. So the query is for local host.
         String localHostname = "localhost";

         _logger.info("Creating vm afd client at " + localHostname);
         VmAfClient vmAfClient = new VmAfClient(localHostname);
         String cmLocation = vmAfClient.getCMLocation();
         _logger.info("CM location from afd: " + cmLocation);

         // Surrounding whitespace is stripped before the location is converted to a URI.
         cmLocation = cmLocation.trim();

         return toServiceUri(cmLocation);
      } catch (Error e) {
         _logger.error("Error when talking to afd client", e);
      }

      // Reached only after an Error was logged. The caller then treats the URI as unresolved.
      return null;
   }
}
