/*
 * Finds the lookup service address by asking the local AFD client on localhost for the location
 * and turning the trimmed string into a URI with the inherited toServiceUri. The tryCreate factory
 * gives a source unless afd.disabled is true, and getServiceUri resolves the address on first use,
 * then caches it.
 */
package com.vmware.vise.vim.lookup.impl;

import com.vmware.af.VmAfClient;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AfdLSSource extends LookupServiceSource {
   
   private final static Log _logger = LogFactory.getLog(AfdLSSource.class);
   
   // Configuration properties
   private static final String AFD_DISABLED = "afd.disabled";
   
   private URI _serviceUri;

   public AfdLSSource(KeystoreService keystoreService) {
      super(keystoreService);
   }

   @Override
   public synchronized URI getServiceUri() {
      // A null result is not kept as the final answer, so after a failed lookup the next call asks
      // the client again.
      if(_serviceUri == null) {
         _serviceUri = getLSUrl();
      }
      return _serviceUri;
   }

   public static LookupServiceSource tryCreate(ConfigurationService config, 
         KeystoreService keyStoreService) {
      AfdLSSource source = null;
      // parseBoolean gives false for a missing or non-"true" value, so AFD is used unless the
      // property is explicitly true.
      boolean afdDisabled =
            Boolean.parseBoolean(config.getProperty(AFD_DISABLED));
      if(!afdDisabled) {
         source = new AfdLSSource(keyStoreService);
      }
      return source;
   }
   
   
   private URI getLSUrl() {
      URI uri = null;
      try {
         String hostName = "localhost";
         _logger.info("Creating vm afd client at " + hostName);
         VmAfClient client = new VmAfClient(hostName);
         String location = client.getLSLocation();
         _logger.info("LS location from afd: " + location);
         return toServiceUri(location.trim());
      } catch (Error e) {
         _logger.error("Error when talking to afd client", e);
      }
      return uri;
   }
}
