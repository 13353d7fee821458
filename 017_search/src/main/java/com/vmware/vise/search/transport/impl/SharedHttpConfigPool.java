package com.vmware.vise.search.transport.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintain a pool of shared HttpConfiguration objects. HttpConfiguration will
 * be created as necessary and discarded when the older version is no longer in
 * use. Wrap the methods of getHttpConfig and cleanupHttpConfig in the
 * appropriate locks maintain a shared HttpConfigData object for each instance
 * of SVC in use. Decrement the active session count when a SVC endpoint is
 * disconnected, discard the shared HttpConfiguration if the count is zero
 */
final class SharedHttpConfigPool {
   private static final Log _logger =
      LogFactory.getLog(SharedHttpConfigPool.class);

   private final int _numberOfConnections;
   private final int _timeoutInMillis;

   /**
    * Plain HashMap, so every access is synchronized on the map itself.
    */
   private final Map<String, SharedHttpConfig> _httpConfigDataByQSGuid =
      new HashMap<>();

   private final KeystoreService _truststoreProvider;

   SharedHttpConfigPool(KeystoreService truststoreProvider,
      int numberOfConnections, int timeoutInMillis) {
      Validate.notNull(truststoreProvider, "trustStoreProvider must not be null");
      // Both limits must be at least 1, since they go straight into each HTTP configuration.
      Validate.isTrue(numberOfConnections >= 1,
         "Connection Pool must have at least 1 connection.");
      Validate.isTrue(timeoutInMillis >= 1, "Timeout must be at least 1 millisecond.");

      _truststoreProvider = truststoreProvider;
      _numberOfConnections = numberOfConnections;
      _timeoutInMillis = timeoutInMillis;
   }

   HttpConfiguration getHttpConfig(
      ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      ValidationUtil.paramsNotNull(serviceEndpoint);
      String guid = serviceEndpoint.getInstanceUuid();
      synchronized (_httpConfigDataByQSGuid) {
         SharedHttpConfig httpConfigData = _httpConfigDataByQSGuid.get(guid);
         if (httpConfigData != null) {
            // Each call counts one session; callers pair it with cleanUpHttpConfig to release it.
            httpConfigData.activeSessionCount++;
            return httpConfigData.httpConfig;
         }
      }

      // http config does not exist for this guid, create one.
      // do this outside the lock, and do it again before actually inserting it
      // in case multiple threads are working on separate services.
      HttpConfiguration config = createHttpConfig(serviceEndpoint);
      SharedHttpConfig newHttpConfigData = new SharedHttpConfig(config);

      // Re-check under the lock: if another thread inserted first, the config built here is
      // dropped and that one is shared.
      synchronized (_httpConfigDataByQSGuid) {
         SharedHttpConfig existingConfigData =
            _httpConfigDataByQSGuid.get(guid);
         if (existingConfigData != null) {
            // another thread processed this guid and created a config
            // Use that instead of adding a new one to the map.
            existingConfigData.activeSessionCount++;
            return existingConfigData.httpConfig;
         }

         // http config still does not exist, add this one to the map
         _httpConfigDataByQSGuid.put(guid, newHttpConfigData);
         return newHttpConfigData.httpConfig;
      }
   }

   /**
    * Builds the new config outside the lock, then swaps it in for the endpoint's instance UUID.
    */
   HttpConfiguration updateThumbprint(
      ServiceDirectory.ServiceEndpoint newEndpoint) {
      HttpConfiguration config = createHttpConfig(newEndpoint);
      SharedHttpConfig newConfig = new SharedHttpConfig(config);

      synchronized (_httpConfigDataByQSGuid) {
         SharedHttpConfig existingConfigData =
            _httpConfigDataByQSGuid.get(newEndpoint.instanceUuid);
         if (existingConfigData != null) {
            // save connection count
            newConfig.activeSessionCount =
               existingConfigData.activeSessionCount;
         }
         // The replacement keeps the old session count, so outstanding cleanups still balance;
         // with no prior entry it starts at 1.
         _httpConfigDataByQSGuid.put(newEndpoint.instanceUuid, newConfig);
      }

      _logger.info("Created http config with updated thumbprint.  " +
            newEndpoint.instanceUuid);
      return newConfig.httpConfig;
   }

   void cleanUpHttpConfig(
      ServiceDirectory.ServiceEndpoint serviceEndpoint, boolean forceClean) {
      String guid = serviceEndpoint.getInstanceUuid();
      synchronized (_httpConfigDataByQSGuid) {
         SharedHttpConfig httpConfigData = _httpConfigDataByQSGuid.get(guid);
         if (httpConfigData == null) {
            // no config for this guid, nothing to clean up
            return;
         }

         httpConfigData.activeSessionCount--;
         // forceClean drops the entry whatever the count, e.g. a count of 3 becomes 2 and is still
         // removed; otherwise removal happens only at 0.
         if (forceClean || httpConfigData.activeSessionCount == 0) {
            _httpConfigDataByQSGuid.remove(guid);
         }
      }
   }

   /**
    * This method creates the HTTP configuration for a given QuickStats service
    * endpoint.
    *
    * @param serviceEndpoint QuickStats endpoint for which the HTTP configuration
    *       is created
    * @return HTTP configuration for given endpoint
    */
   private HttpConfiguration createHttpConfig(
      ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      HttpConfiguration config = new HttpConfigurationImpl();

      // Total and per-route limits are equal, so a single endpoint can use the whole pool.
      config.setMaxConnections(_numberOfConnections);
      config.setDefaultMaxConnectionsPerRoute(_numberOfConnections);
      config.setTimeoutMs(_timeoutInMillis);

      KeyStore trustStore = null;

      // Endpoints of a 2014-or-later VC trust the shared keystore; others trust only the
      // endpoint's own certificate.
      if (serviceEndpoint instanceof ServiceEndpointEx
         && VcServiceUtil.is2014VcOrLater(
            ((ServiceEndpointEx) serviceEndpoint).getVcGuid())) {
         trustStore = _truststoreProvider.getKeyStore();
      } else {
         try {
            // Handling traditional cases with IS certificate
            X509Certificate cert = (X509Certificate) CertificateUtil
               .generateCertificate(serviceEndpoint.certificate);
            trustStore = KeyStore.getInstance("JKS");
            // load(null) initializes an empty in-memory keystore; setEntry fails on a keystore
            // that was never loaded.
            trustStore.load(null);
            trustStore.setEntry("SslTrustAnchor",
               new KeyStore.TrustedCertificateEntry(cert), null);
         } catch (Exception e) {
            // Any failure leaves trustStore null, which falls back to thumbprint checking below.
            _logger.warn(
               "Error when creating IS certificate keystore.", e);
         }
      }
      // Exactly one of trust store or thumbprint verifier is set on the config.
      if (trustStore != null) {
         config.setTrustStore(trustStore);
      } else {
         SslThumbprintVerifier verifier = new SslThumbprintVerifier();
         verifier.setThumbprint(serviceEndpoint.sslThumbprint);
         config.setThumbprintVerifier(verifier);
      }
      return config;
   }

   private static class SharedHttpConfig {
      final HttpConfiguration httpConfig;
      /**
       * Starts at 1 because the entry is created for the session that asked for it.
       */
      int activeSessionCount = 1;

      SharedHttpConfig(HttpConfiguration httpConfig) {
         ValidationUtil.paramsNotNull(httpConfig);
         this.httpConfig = httpConfig;
      }
   }
}
