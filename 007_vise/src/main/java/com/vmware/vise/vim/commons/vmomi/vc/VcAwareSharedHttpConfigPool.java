package com.vmware.vise.vim.commons.vmomi.vc;

import java.security.KeyStore;

import javax.annotation.Nullable;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;

/**
 * The shared HTTP configurations of the connections to VCs, one per VC URL, trusting the VC's
 * trust anchor or thumbprint; each also carries the connection time-out.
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

   @Override
   protected HttpConfiguration createHttpConfig(@Nullable KeyStore keyStore,
         @Nullable String certificate, @Nullable String expectedCertificateThumbprint) {
      HttpConfiguration config =
            super.createHttpConfig(keyStore, certificate, expectedCertificateThumbprint);
      if (_connectionTimeoutInMillis > 0) {
         config.setConnectTimeoutMs(_connectionTimeoutInMillis);
      }
      return config;
   }

   /**
    * Builds a pool.
    */
   public static class Builder {
      private int _maxConnections = 20;
      private int _timeoutInMillis = 30 * 60 * 1000;
      private int _connectionTimeoutInMillis;

      public Builder maxConnections(int maxConnections) {
         _maxConnections = maxConnections;
         return this;
      }

      public Builder timeoutInMillis(int timeoutInMillis) {
         _timeoutInMillis = timeoutInMillis;
         return this;
      }

      public Builder connectionTimeoutInMillis(int connectionTimeoutInMillis) {
         _connectionTimeoutInMillis = connectionTimeoutInMillis;
         return this;
      }

      public VcAwareSharedHttpConfigPool build() {
         return new VcAwareSharedHttpConfigPool(_maxConnections, _timeoutInMillis,
               _connectionTimeoutInMillis);
      }
   }
}
