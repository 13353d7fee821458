package com.vmware.vise.vim.commons.vmomi.vc;

import java.security.KeyStore;

import javax.annotation.Nullable;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;

/**
 * The shared HTTP configurations of the connections to VCs, one per VC URL, trusting the VC's
 * trust anchor or thumbprint.
 */
public class VcAwareSharedHttpConfigPool extends SharedHttpConfigPool {

   private final int _connectionTimeoutInMillis;

   private VcAwareSharedHttpConfigPool(int maxConnections, int timeoutInMillis,
         int connectionTimeoutInMillis) {
      super(maxConnections, timeoutInMillis);
      _connectionTimeoutInMillis = connectionTimeoutInMillis;
   }

   public static Builder builder() {
      return new Builder();
   }

   /**
    * @param url the VC URL
    * @param vmodlVersion the VMODL version the client of the VC speaks
    * @param sslTrustAnchor the VC's certificate (DER, base64), may be null
    * @param thumbprint the expected thumbprint of the VC's certificate, may be null
    */
   public HttpConfiguration getHttpConfig(String url, Class<?> vmodlVersion,
         @Nullable String sslTrustAnchor, @Nullable String thumbprint) {
      return getHttpConfig(url, sslTrustAnchor, thumbprint);
   }

   /**
    * The shared configuration of the endpoint's URL, trusting its certificate or thumbprint.
    */
   public HttpConfiguration getHttpConfig(ServiceEndpoint endpoint) {
      return getHttpConfig(endpoint.url, endpoint.certificate, endpoint.sslThumbprint);
   }

   /**
    * Gives back the configuration of the endpoint's URL; see {@link #releaseHttpConfig(String,
    * boolean)}.
    */
   public void releaseHttpConfig(ServiceEndpoint endpoint, boolean forceEvenIfInUse) {
      releaseHttpConfig(endpoint.url, forceEvenIfInUse);
   }

   /**
    * The configuration of the endpoint's URL, if there is one, trusts the endpoint's thumbprint
    * from now on (e.g. after the VC's certificate was replaced).
    */
   public void updateThumbprint(ServiceEndpoint endpoint) {
      _lock.readLock().lock();
      try {
         SharedHttpConfig shared = _httpConfigDataByUrl.get(endpoint.url);
         if (shared != null) {
            shared.getHttpConfiguration().setThumbprintVerifier(ThumbprintVerifier.Factory
                  .createAllowKnownThumbprintVerifier(new String[] { endpoint.sslThumbprint }));
         }
      } finally {
         _lock.readLock().unlock();
      }
   }

   @Override
   protected HttpConfiguration createHttpConfig(@Nullable KeyStore keyStore,
         @Nullable String certificate, @Nullable String expectedCertificateThumbprint) {
      return applyTo(super.createHttpConfig(keyStore, certificate, expectedCertificateThumbprint),
            0, _connectionTimeoutInMillis);
   }

   /**
    * Builds a pool.
    */
   public static class Builder extends SharedHttpConfigPool.Builder {

      @Override
      public Builder maxConnections(int maxConnections) {
         super.maxConnections(maxConnections);
         return this;
      }

      @Override
      public Builder timeoutInMillis(int timeoutInMillis) {
         super.timeoutInMillis(timeoutInMillis);
         return this;
      }

      @Override
      public Builder connectionTimeoutInMillis(int connectionTimeoutInMillis) {
         super.connectionTimeoutInMillis(connectionTimeoutInMillis);
         return this;
      }

      @Override
      public VcAwareSharedHttpConfigPool build() {
         return new VcAwareSharedHttpConfigPool(_maxConnections, _timeoutInMillis,
               _connectionTimeoutInMillis);
      }
   }
}
