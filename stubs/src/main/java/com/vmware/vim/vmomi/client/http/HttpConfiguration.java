// Stands in for the management server's client binding (outside code): HTTP connection settings.
package com.vmware.vim.vmomi.client.http;

import java.security.KeyStore;

/**
 * Connection pool, time-out, TLS protocol, user-agent and trust settings of the HTTP connections to one server.
 */
public interface HttpConfiguration {
   int getMaxConnections();

   void setMaxConnections(int maxConnections);

   int getDefaultMaxConnectionsPerRoute();

   void setDefaultMaxConnectionsPerRoute(int maxConnections);

   int getTimeoutMs();

   void setTimeoutMs(int timeoutMs);

   int getConnectTimeoutMs();

   void setConnectTimeoutMs(int timeoutMs);

   int getKeepAlivePeriod();

   void setKeepAlivePeriod(int keepAlivePeriod);

   KeyStore getTrustStore();

   void setTrustStore(KeyStore trustStore);

   ThumbprintVerifier getThumbprintVerifier();

   void setThumbprintVerifier(ThumbprintVerifier verifier);

   String[] getEnabledProtocols();

   void setEnabledProtocols(String[] protocols);

   String getUserAgent();

   void setUserAgent(String userAgent);
}
