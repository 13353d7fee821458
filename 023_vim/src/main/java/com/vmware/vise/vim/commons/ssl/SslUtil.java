package com.vmware.vise.vim.commons.ssl;

import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.http.HttpClientFactory;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SslUtil {

   private static final Log _logger = LogFactory.getLog(SslUtil.class);

   /**
    * Get HttpClient which uses trusted certificate.
    *
    * @param thumbprint - trusted certificate.
    * @return {@link HttpClient}
    */
   public static HttpClient getHttpClient(String thumbprint) {
      return getHttpClient(new String[]{thumbprint});
   }

   /**
    * Get HttpClient which uses array of trusted certificates.
    *
    * @param thumbprints - trusted certificates.
    * @return {@link HttpClient}
    */
   public static HttpClient getHttpClient(String[] thumbprints) {
      return getHttpClient(thumbprints, null);
   }

   /**
    * @param thumbprints - trusted certificates.
    * @param enabledProtocols - SSL protocols for this HttpClient.
    * @return {@link HttpClient}
    */
   public static HttpClient getHttpClient(String[] thumbprints, String[] enabledProtocols) {
      HttpClient client = HttpClientFactory.getInstance();
      try {
         // Init SSLContext using trusted certificate
         SSLContext sslContext = SSLContext.getInstance("SSL");
         SslThumbprintVerifier thumbprintVerifier = new SslThumbprintVerifier();
         thumbprintVerifier.setThumbprints(thumbprints);
         ThumbprintTrustManager thumbprintTrustManager = new ThumbprintTrustManager(null, thumbprintVerifier);
         TrustManager[] trustManagers = {thumbprintTrustManager};
         sslContext.init(null, trustManagers, null);

         // Init HostnameVerifier
         ThumbprintTrustManager.HostnameVerifier hostnameVerifier = thumbprintTrustManager.new HostnameVerifier();

         // Create the socket factory, restricted to the given protocols if any
         SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
         if (enabledProtocols != null) {
            sslSocketFactory = new WrapperSslSocketFactory(sslSocketFactory, enabledProtocols);
         }
         client.setSSLSocketFactory(sslSocketFactory);
         client.setHostnameVerifier(hostnameVerifier);
      } catch (Exception e) {
         _logger.error("Error when initializing http client", e);
      }
      return client;
   }

   /**
    * Get HttpClient which uses trusted certificate.
    *
    * @param keyStore - KeyStore which is used to create HttpClient.
    * @return {@link HttpClient}
    */
   public static HttpClient getHttpClient(KeyStore keyStore) {
      HttpClient client = HttpClientFactory.getInstance();
      try {
         // Init SSLContext using trusted certificate
         SSLContext sslContext = SSLContext.getInstance("SSL");
         ThumbprintTrustManager thumbprintTrustManager = new ThumbprintTrustManager(keyStore, null);
         TrustManager[] trustManagers = {thumbprintTrustManager};
         sslContext.init(null, trustManagers, null);

         // Init HostnameVerifier
         ThumbprintTrustManager.HostnameVerifier hostnameVerifier = thumbprintTrustManager.new HostnameVerifier();

         client.setSSLSocketFactory(sslContext.getSocketFactory());
         client.setHostnameVerifier(hostnameVerifier);
      } catch (Exception e) {
         _logger.error("Error when initializing http client", e);
         throw new IllegalStateException("Error when initializing http client", e);
      }
      return client;
   }
}
