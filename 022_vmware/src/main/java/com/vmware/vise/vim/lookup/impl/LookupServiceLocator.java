package com.vmware.vise.vim.lookup.impl;

import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Central locator for Lookup Service.
 *
 */
public class LookupServiceLocator {
   private static final Log _logger = LogFactory
         .getLog(LookupServiceLocator.class);
   private static final String LS_URL_KEY = "ls.url";
   private static final String LS_THUMBPRINT_KEY = "ls.thumbprint";

   private LookupServiceSource _source;

   /**
    * Creates the Lookup Service locator
    *
    * @param configService
    *           configuration service for Lookup Service source
    * @param keystoreService responsible for the keyStore instance
    */
   public LookupServiceLocator(final ConfigurationService configService,
                               final KeystoreService keystoreService) {
      // The source is chosen once, here. A ConfigServiceSource still re-reads its property on
      // every call, so later URL edits reach LookupServiceImpl and trigger a rebuild.
      _source = initLookupServiceSource(configService, keystoreService);
   }

   /**
    * @return the Lookup Service endpoint URI
    */
   public URI getServiceUri() {
      return _source.getServiceUri();
   }

   /**
    * @see LookupServiceSource#getThumbprint()
    * @return SSL thumbprint to verify Lookup Service's certificate
    */
   public String getThumbprint() {
      return _source.getThumbprint();
   }


   /**
    * @return The {@code KeyStore} for verifying the {@code LookupService}'s certificate
    */
   public KeyStore getKeyStore() {
      return _source.getKeyStore();
   }

   /**
    * Initializes the appropriate Lookup Service source.
    *
    * @param configService
    *           configuration service for Lookup Service source
    * @param keystoreService the source of keystore info
    */
   private LookupServiceSource initLookupServiceSource(
                                    final ConfigurationService configService,
                                    final KeystoreService keystoreService) {
      // Priority order: AfdLSSource first, then the configuration property, then a default source.
      // Each tryCreate returns null to decline.
      LookupServiceSource source = AfdLSSource.tryCreate(configService, keystoreService);

      if (source != null) {
         return source;
      }

      _logger.info("Loading lookup service url from a back up source.");
      source = ConfigServiceSource.tryCreate(configService, keystoreService);

      if (source != null) {
         return source;
      }

      _logger.warn("Created a default LookupServiceSource.");
      // The default source reports a null URI and thumbprint, so any connection attempt fails as
      // not configured. Only the keystore comes from the service.
      return new LookupServiceSource(keystoreService);
   }

   /**
    * Looks up Lookup Service URI from a configurable value in the configuration
    * properties
    */
   private static class ConfigServiceSource extends LookupServiceSource {
      private final ConfigurationService _configService;

      /**
       * @param configService configuration service for lookup service source, must not be null
       * @param keystoreService the source of keystore info
       */
      public ConfigServiceSource(final ConfigurationService configService,
                                 final KeystoreService keystoreService) {
         super(keystoreService);
         _configService = configService;
      }

      /**
       * @return Lookup Service endpoint URI from the configuration properties
       */
      @Override
      public URI getServiceUri() {
         // Read on every call, not cached. A property later cleared or made unparsable yields null
         // here.
         return toServiceUri(_configService.getProperty(LS_URL_KEY));
      }

      @Override
      public String getThumbprint() {
         // The thumbprint the configuration tool stored with the URL; null when none was stored.
         return StringUtil.isNullOrEmpty(_configService.getProperty(LS_THUMBPRINT_KEY)) ? null
               : _configService.getProperty(LS_THUMBPRINT_KEY);
      }

      /**
       * Creates and returns a {@code ConfigServiceSource} instance
       * if lookup service URI is not null or empty.
       *
       * @param configService configuration service for lookup service source, must not be null
       * @param keystoreService the source of keystore info
       */
      public static LookupServiceSource tryCreate(final ConfigurationService configService,
                                                  final KeystoreService keystoreService) {
         // Only emptiness is checked. A non-empty but malformed URL is still accepted and yields a
         // null URI later.
         if (StringUtil
               .isNullOrEmpty(configService.getProperty(LS_URL_KEY))) {
            return null;
         }

         return new ConfigServiceSource(configService, keystoreService);
      }
   }
}
