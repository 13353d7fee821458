package com.vmware.vise.vim.lookup.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up Lookup Service metadata, e.g. the service URI for different levels
 */
class LookupServiceSource {
   private static final Log _logger = LogFactory
         .getLog(LookupServiceSource.class);

   private final KeystoreService _ksService;

   /**
    * @param keystoreService responsible for providing the keyStore used to establish an http connection.
    */
   public LookupServiceSource(final KeystoreService keystoreService) {
      _ksService = keystoreService;
   }

   /**
    * @return the service URI, by default, it is null
    */
   public URI getServiceUri() {

      return null;
   }

   /**
    * Returns the {@code KeyStore} for verifying the {@code LookupService}'s certificate
    *
    * @return The {@code KeyStore} for verifying the {@code LookupService}'s certificate
    * @see KeystoreService#getKeyStore()
     */
   public KeyStore getKeyStore() {
      return _ksService.getKeyStore();
   }

   /**
    * @return the SSL thumbprint to verify Lookup Service's certificate
    */
   public String getThumbprint() {
      // Subclasses that don't override this, ConfigServiceSource among them, pass a null
      // thumbprint to the HTTP config.
      return null;
   }

   /**
    * Helper method to parse the input uri string into {@code URI} type and returns it.
    *
    * @param uri
    *           service URI as {@code String}
    */
   public static URI toServiceUri(final String uri) {
      // Null or empty input returns null after logging. A malformed string also returns null,
      // logged with its parse error. Callers therefore get null, never an exception, for bad
      // input.
      if (StringUtil.isNullOrEmpty(uri)) {
         LookupServiceSource._logger
               .error("serviceUrl should not be null.");
         return null;
      }

      URI endpointUri = null;
      try {
         endpointUri = new URI(uri);
      } catch (URISyntaxException e) {
         _logger.error("serviceUrl is invalid.", e);
      }

      return endpointUri;
   }
}
