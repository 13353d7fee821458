// Stands in for the management server's client binding (outside code): HTTP connection settings.
package com.vmware.vim.vmomi.client.http.impl;

import java.security.KeyStore;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/**
 * Plain holder of the HTTP connection settings.
 */
public class HttpConfigurationImpl implements HttpConfiguration {
   private int _maxConnections = 20;
   private int _defaultMaxConnectionsPerRoute = 2;
   private int _timeoutMs;
   private int _connectTimeoutMs;
   private int _keepAlivePeriod;
   private KeyStore _trustStore;
   private ThumbprintVerifier _thumbprintVerifier;
   private String[] _enabledProtocols;
   private String _userAgent;

   public int getMaxConnections() {
      return _maxConnections;
   }

   public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
   }

   public int getDefaultMaxConnectionsPerRoute() {
      return _defaultMaxConnectionsPerRoute;
   }

   public void setDefaultMaxConnectionsPerRoute(int maxConnections) {
      _defaultMaxConnectionsPerRoute = maxConnections;
   }

   public int getTimeoutMs() {
      return _timeoutMs;
   }

   public void setTimeoutMs(int timeoutMs) {
      _timeoutMs = timeoutMs;
   }

   public int getConnectTimeoutMs() {
      return _connectTimeoutMs;
   }

   public void setConnectTimeoutMs(int timeoutMs) {
      _connectTimeoutMs = timeoutMs;
   }

   public int getKeepAlivePeriod() {
      return _keepAlivePeriod;
   }

   public void setKeepAlivePeriod(int keepAlivePeriod) {
      _keepAlivePeriod = keepAlivePeriod;
   }

   public KeyStore getTrustStore() {
      return _trustStore;
   }

   public void setTrustStore(KeyStore trustStore) {
      _trustStore = trustStore;
   }

   public ThumbprintVerifier getThumbprintVerifier() {
      return _thumbprintVerifier;
   }

   public void setThumbprintVerifier(ThumbprintVerifier verifier) {
      _thumbprintVerifier = verifier;
   }

   public String[] getEnabledProtocols() {
      return _enabledProtocols;
   }

   public void setEnabledProtocols(String[] protocols) {
      _enabledProtocols = protocols;
   }

   public String getUserAgent() {
      return _userAgent;
   }

   public void setUserAgent(String userAgent) {
      _userAgent = userAgent;
   }
}
