/*
 * Runs HTTP requests through one shared ConnectionManager, which also holds the session cookie
 * that getCookie and isSessionInitiated read. Each execute method goes through connect, which
 * calls init with the URL and proxy, adds any query parameters and headers, and then connects,
 * before the body is read. The string and byte variants close the manager in a finally block. The
 * stream variant closes it only on failure and otherwise leaves closing to the returned
 * AutoDisconnectStream. Every request on an instance reuses the same manager, and getStatusCode
 * and the SSL and hostname getters and setters also act on it.
 */
package com.vmware.vise.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * Simple HTTP client. It does not have any complex session management
 * capabilities other than preserving the session cookie, if any.
 */
public class SimpleHttpClient implements HttpClient {

   /**
    * Built once in the constructor and reused for every request, so settings made through the
    * setters apply to all later requests on this client.
    */
   private ConnectionManager connectionManager;

   /**
    * Creates new HTTP client.
    */
   public SimpleHttpClient() {
      this.connectionManager = new ConnectionManager();
      
   }
   
   /**
    * @return the session cookie.
    */
   public String getCookie() {
      return this.connectionManager.getCookie();
   }
   
   /**
    * {@inheritDoc}
    */
   public boolean isSessionInitiated() {
      // Makes no request; the answer depends only on whether the manager currently reports a
      // non-null cookie.
      return (getCookie() != null);
   }

   /**
    * {@inheritDoc}
    */
   public String executeMethod(String url,
                               Map<String, String> queryParams,
                               Map<String, String> requestHeaders) {
      try {
         connect(url, queryParams, requestHeaders);
         return connectionManager.getResponseBodyAsString();
      } catch (Exception e) {
         // Any exception from connecting or reading, checked or not, is rethrown unchecked because
         // this method declares none; the finally block still closes the manager first.
         throw new RuntimeException(e);
      } finally {
         // Runs after the body has been read into the return value, so the caller receives the
         // whole string even though the connection is closed here.
         this.connectionManager.close();
      }
   }
   
   /**
    * {@inheritDoc}
    */
   public byte[] executeMethodResponseAsBytes(String url,
                                              Map<String, String> queryParams,
                                              Map<String, String> requestHeaders) {
      try {
         connect(url, queryParams, requestHeaders);
         return connectionManager.getResponseBodyAsBytes();
      } catch (Exception e) {
         throw new RuntimeException(e);
      } finally {
         this.connectionManager.close();
      }
   }

   /**
    * {@inheritDoc}
    */
   public InputStream executeMethodResponseAsStream(String url,
                                                    Map<String, String> queryParams,
                                                    Map<String, String> requestHeaders) throws IOException {
      // Passes a null proxy, which connect documents as meaning a direct connection.
      return executeMethodResponseAsStream(url, queryParams, requestHeaders, null);
   }

   /**
    * {@inheritDoc}
    */
   public InputStream executeMethodResponseAsStream(String url,
                                                    Map<String, String> queryParams,
                                                    Map<String, String> requestHeaders,
                                                    Proxy proxy) throws IOException {
      InputStream stream;
      try {
         connect(url, queryParams, requestHeaders, proxy);
         stream = this.connectionManager.getResponseBodyAsStream();
      } catch (IOException e) {
         this.connectionManager.close();
         throw e;
      } catch (RuntimeException e) {
         this.connectionManager.close();
         throw e;
      }
      // The caller must close the returned stream, because that close is the only place where the
      // manager is closed on success.
      return new AutoDisconnectStream(stream, this.connectionManager);
   }

   /**
    * {@inheritDoc}
    */
   public void setSocketReadTimeout(Integer timeout) {
      // A null timeout leaves the manager's current read timeout unchanged rather than resetting
      // it.
      if (timeout != null) {
         this.connectionManager.setReadTimeout(timeout);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void setSocketConnectionTimeout(Integer timeout) {
      // As with the read timeout, a null value is ignored and the earlier setting stays.
      if (timeout != null) {
         this.connectionManager.setSocketTimeout(timeout);
      }
   }

   /**
    * {@inheritDoc}
    */
   public int getStatusCode() {
      return this.connectionManager.getStatusCode();
   }

   /**
    * {@inheritDoc}
    */
   public Object getSSLSocketFactory() {
      Object sslSocketFactory = null;
      if (this.connectionManager != null) {
         sslSocketFactory = this.connectionManager.getSSLSocketFactory();
      }
      return sslSocketFactory;
   }
   
   /**
    * {@inheritDoc}
    */
   public void setSSLSocketFactory(Object sslSocketFactory) {
      // Any object that is not an SSLSocketFactory, including null, is ignored without an error,
      // so a wrong type leaves the previous factory in place.
      if (this.connectionManager != null && sslSocketFactory instanceof SSLSocketFactory) {
         this.connectionManager.setSSLSocketFactory((SSLSocketFactory)sslSocketFactory);
      }
   }

   /**
    * {@inheritDoc}
    */
   public Object getHostnameVerifier() {
      Object hostnameVerifier = null;
      if (this.connectionManager != null) {
         hostnameVerifier = this.connectionManager.getHostnameVerifier();
      }
      return hostnameVerifier;
   }
   
   @Override
   /**
    * {@inheritDoc}
    */
   public void setHostnameVerifier(Object hostnameVerifier) {
      // Same rule as the socket factory: null or any other type is ignored, and the current
      // verifier is kept.
      if (this.connectionManager != null && hostnameVerifier instanceof HostnameVerifier) {
         this.connectionManager.setHostnameVerifier((HostnameVerifier) hostnameVerifier);
      }
   }

   /**
    * Connects to server, optionally adding query params and request headers.
    * @param url
    * @param queryParams
    * @param requestHeaders
    * @throws IOException
    */
   private void connect(String url,
                        Map<String, String> queryParams,
                        Map<String, String> requestHeaders) throws IOException {
      connect(url, queryParams, requestHeaders, null);
   }

   /**
    * Connects to server through the proxy (null for none), optionally adding
    * query params and request headers.
    */
   private void connect(String url,
                        Map<String, String> queryParams,
                        Map<String, String> requestHeaders,
                        Proxy proxy) throws IOException {

      // Initialize connection manager
      this.connectionManager.init(url, proxy);

      // Add query params
      if (queryParams != null) {
         // Parameters and headers are added after init and before connect; a null map simply adds
         // nothing.
         this.connectionManager.addParameters(queryParams);
      }

      // Add headers
      if (requestHeaders != null) {
         this.connectionManager.addHeaders(requestHeaders);
      }

      // Connect
      this.connectionManager.connect();
   }

   /**
    * Stream that auto disconnects and closes all streams when closed. 
    */
   private static class AutoDisconnectStream extends InputStream {
      
      /**
       * Every read, skip, mark and availability call goes straight to this stream; close is the
       * only method that adds behavior.
       */
      private InputStream _actualStream;
      private ConnectionManager _connectionManager;
      
      /**
       * Creates new auto disconnect stream.
       * @param actualStream
       * @param connectionManager
       */
      public AutoDisconnectStream(
                                 InputStream actualStream,
                                 ConnectionManager connectionManager) {
         this._actualStream = actualStream;
         this._connectionManager = connectionManager;
      }
      
      @Override
      public int available() throws IOException {
         return this._actualStream.available();
      }
      
      @Override
      public void close() throws IOException {
         // The body stream is closed before the shared manager, so the response stream is released
         // first and the connection is shut down second.
         this._actualStream.close();
         this._connectionManager.close();
      }
      
      @Override
      public void mark(int readlimit) {
         this._actualStream.mark(readlimit);
      }
      
      @Override
      public boolean markSupported() {
         return this._actualStream.markSupported();
      }
      
      @Override
      public int read() throws IOException {
         return this._actualStream.read();
      }
      
      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
         return this._actualStream.read(buffer, offset, length);
      }
      
      @Override
      public int read(byte[] buffer) throws IOException {
         return this._actualStream.read(buffer);
      }
      
      @Override
      public void reset() throws IOException {
         this._actualStream.reset();
      }

      @Override
      public long skip(long n) throws IOException {
          return this._actualStream.skip(n);
      }
      
   }

}
