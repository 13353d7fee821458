/*
 * Builds pooled HTTPS clients and sends GET requests to the Catalog Manager. createHttpClient
 * makes the client from optional SSL settings, a trust store and a key store, with fixed
 * keep-alive, retry, timeout and pool limits. executeRequest then uses such a client to send a
 * GET. It adds SSO-over-REST authorization headers when a SAML token and a private key are both
 * given. The response is returned without being consumed or closed.
 */
package com.vmware.vise.vim.cm;

import com.google.common.base.Preconditions;
import com.vmware.cis.services.common.sso.SsoOverRestHelper;
import com.vmware.cis.services.common.sso.SsoOverRestRequest;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.http.Request;
import com.vmware.vise.util.http.CustomizedDefaultHttpRequestRetryHandler;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.internal.Config;

import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

public class CmLocalizationUtil {
   
   private static final Log _logger = LogFactory.getLog(CmLocalizationUtil.class);

   /**
    * Passed as the chunk size argument to SsoOverRestHelper.calcAuthHeader.
    */
   private static final int HEADER_CHUNK_SIZE = 1024;
   
   /**
    * Default time interval for which client connection with Catalog Manager is
    * kept alive.
    */
   public static final long CM_CONNECTION_KEEP_ALIVE_PERIOD = 45000;
      
   /**
    * Policy for keeping HTTP connections with Catalog Manager alive.
    */
   private static final ConnectionKeepAliveStrategy _keepAliveStrategy = new ConnectionKeepAliveStrategy() {
      // Ignores any Keep-Alive header in the response and always returns 45000 ms, so a pooled
      // connection may be reused for up to 45 seconds.
      public long getKeepAliveDuration(HttpResponse response,
            HttpContext context) {
         return CM_CONNECTION_KEEP_ALIVE_PERIOD;
      }
   };
   
   /**
    * Retry handler for the requests to the Catalog Manager.
    */
   private static final HttpRequestRetryHandler _retryHandler = new CustomizedDefaultHttpRequestRetryHandler();

   /**
    * Shared by every client built here. Expect-continue is off, so requests are not held back
    * waiting for a 100 response. The stale check tests a pooled connection before it is reused.
    * All three timeouts come from Config.
    */
   private static final RequestConfig _requestConfig = RequestConfig.custom()
      .setExpectContinueEnabled(false)
      .setSocketTimeout(Config.CM_CATALOG_MANAGER_SOCKET_TIMEOUT)
      .setConnectTimeout(Config.CM_CATALOG_MANAGER_SOCKET_CONNECTION_TIMEOUT)
      .setConnectionRequestTimeout(Config.CM_CATALOG_MANAGER_CONNECTION_REQUEST_TIMEOUT)
      .setStaleConnectionCheckEnabled(true)
      .build();
   
   /**
    * Creates a new HTTPClient that can be used for rest calls.
    * @param sslConfigurationProvider instance
    * @param key Digital key from the Keystore
    * @param keyPassword password for the keystore
    * @param trustStore Truststore instance containing all trusted certificates
    * @return HttpClient instance ready to use
    */
   static CloseableHttpClient createHttpClient(
         SSLConfigurationProvider sslConfigurationProvider,
         KeyStore key, char[] keyPassword, KeyStore trustStore) {
      SSLContext sslContext;

      try {
         SSLBuilder builder = new SSLBuilder();
         // Each SSL input is optional; a null input is simply not passed to the builder.
         if (sslConfigurationProvider != null) {
            builder.sslConfigurationProvider(sslConfigurationProvider);
         }
         if (trustStore != null) {
            builder.addTrustStore(trustStore);
         }
         if (key != null) {
            builder.keyStore(key, keyPassword);
         }
         sslContext = builder.buildSSLContext();
      } catch (Exception e) {
         // Any failure while building the context is wrapped in an unchecked exception, so the
         // caller gets no HttpClient at all.
         throw new RuntimeException("Failed to create SSLContext", e);
      }

      // Allows up to 200 pooled connections in total and 100 per route. Hostnames are checked with
      // the browser-compatible verifier.
      return HttpClients
            .custom()
            .setSslcontext(sslContext)
            .setHostnameVerifier(SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER)
            .setKeepAliveStrategy(_keepAliveStrategy)
            .setRetryHandler(_retryHandler)
            .setDefaultRequestConfig(_requestConfig)
            .setMaxConnTotal(200)
            .setMaxConnPerRoute(100)
      .build();
   }

   /**
    * Execute Get request to the CM by providing the httpClient
    */
   static HttpResponse executeRequest(HttpClient httpClient, URI resourceUri, SamlToken authToken,
         PrivateKey privKey) throws Exception {

      Preconditions.checkArgument(httpClient != null, "httpClient is null");
      // The XOR is true when exactly one of the two is set. Passing a token without a key, or a
      // key without a token, therefore throws IllegalArgumentException, while both null sends an
      // unauthenticated request.
      Preconditions.checkArgument(
            !(authToken != null ^ privKey != null),
            "Arguments authToken and privKey must be both null or not null.");

      HttpUriRequest request = new HttpGet(resourceUri);

      Request.Method method = Request.Method.GET;

      if (authToken != null) {
         // The header values are computed from the GET method, the request URL, the private key
         // and the token.
         Map<String, String> headers = SsoOverRestHelper
               .calcAuthHeader(new SsoOverRestRequest(method, request.getURI()
                     .toURL(), null), privKey, authToken, HEADER_CHUNK_SIZE);
         for (Map.Entry<String, String> e : headers.entrySet()) {
            // setHeader replaces any existing header of the same name.
            request.setHeader(e.getKey(), e.getValue());
         }
      }

      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Sending request to URI: " + request.getURI());
         }
         HttpResponse response = httpClient.execute(request);
         if (_logger.isDebugEnabled()) {
            _logger.debug("Received response: " + response.getStatusLine());
         }
         return response;
      } catch (Throwable t) {
         // Failures are logged only at debug level and rethrown unchanged, so the caller sees the
         // original exception type.
         _logger.debug("HTTP request failed", t);
         throw t;
      }
   }   
}
