package com.vmware.vise.util.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager that trusts every certificate; for connections whose
 * server is checked by other means (e.g. a thumbprint).
 */
public class NoOpTrustManager implements X509TrustManager {

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType) {
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType) {
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
   }
}
