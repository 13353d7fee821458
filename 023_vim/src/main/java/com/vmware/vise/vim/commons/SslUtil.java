package com.vmware.vise.vim.commons;

import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.http.HttpClientFactory;
import com.vmware.vise.vim.commons.vcservice.impl.SslThumbprintVerifier;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds HTTP clients that trust a server either by certificate thumbprint or by a trust store,
 * always on a TLSv1.2 context.
 */
public class SslUtil {

   private static final Log _logger = LogFactory.getLog(SslUtil.class);

   /**
    * Gets an HTTP client including the thumbprint-verifying SSL socket factory
    * to be used for making requests to the {@link VcService}.
    * @param thumbprint - SSL thumbprint
    * @return {@link HttpClient#} namespace
    */
   public static HttpClient getHttpClient(String thumbprint) {
      // Wraps the single thumbprint in a one-element array; a null thumbprint becomes an array
      // holding one null.
      return getHttpClient(new String[]{thumbprint});
   }

   /**
    * Gets an HTTP client including the thumbprint-verifying SSL socket factory
    * to be used for making requests to the {@link VcService}.
    * 
    * @param thumbprints - An array of SSL thumbprints
    * @return {@link HttpClient#} namespace
    */
   public static HttpClient getHttpClient(String[] thumbprints) {
      // Null protocols leave the socket factory's default enabled protocols in place.
      return getHttpClient(thumbprints, null);
   }

   /**
    * Gets an HTTP client including the thumbprint-verifying SSL socket factory
    * to be used for making requests to the {@link VcService}.
    * 
    * @param thumbprints - An array of SSL thumbprints
    * @param enabledProtocols - An array of supported protocols
    * @return {@link HttpClient#} namespace
    */
   public static HttpClient getHttpClient(String[] thumbprints, String[] enabledProtocols) {
      HttpClient httpClient = HttpClientFactory.getInstance();
      try {
         // Initialize SSLContext with our custom TrustManager
         SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
         SslThumbprintVerifier thumbPrintVerifier = new SslThumbprintVerifier();
         thumbPrintVerifier.setThumbprints(thumbprints);
         // Only the thumbprint verifier decides trust here; the KeyStore overload passes a store
         // and no verifier.
         ThumbprintTrustManager tm = new ThumbprintTrustManager(null, thumbPrintVerifier);
         // Null key managers and null SecureRandom make SSLContext fall back to the provider
         // defaults.
         sslContext.init(null, new TrustManager[] { tm }, null);
         // The inner-class verifier is bound to this trust manager instance, so hostname checks
         // share its state.
         ThumbprintTrustManager.HostnameVerifier hv = tm.new HostnameVerifier();
         SSLSocketFactory sf = sslContext.getSocketFactory();
         if (enabledProtocols != null) {
            // The wrapper is applied only when protocols are given, since
            // SSLSocket.setEnabledProtocols rejects null.
            sf = new WrapperSslSocketFactory(sf, enabledProtocols);
         }
         httpClient.setSSLSocketFactory(sf);
         httpClient.setHostnameVerifier(hv);
      } catch (Exception e) {
         // Errors are only logged, so the client is still returned, possibly without the factory
         // or verifier set.
         _logger.error("Error when initializing http client", e);
      }      
      
      return httpClient;
   }

   /**
    * Gets an HTTP client including the thumbprint-verifying SSL socket factory
    * to be used for making requests to the {@link VcService}.
    * 
    * @param clientTrustStore - A trust key store
    * @return {@link HttpClient#} namespace
    */
   public static HttpClient getHttpClient(KeyStore clientTrustStore) {
      HttpClient httpClient = HttpClientFactory.getInstance();      
      
      try {
         // Initialize SSLContext with our custom TrustManager
         SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
         ThumbprintTrustManager tm = new ThumbprintTrustManager(clientTrustStore, null);
         sslContext.init(null, new TrustManager[] { tm }, null);
         ThumbprintTrustManager.HostnameVerifier hv = tm.new HostnameVerifier();
         SSLSocketFactory sf = sslContext.getSocketFactory();
         httpClient.setSSLSocketFactory(sf);
         httpClient.setHostnameVerifier(hv);
      } catch (Exception e) {
         _logger.error("Error when initializing http client", e);
         throw new IllegalStateException("Error when initializing http client", e);
      }

      return httpClient;
   }
}
