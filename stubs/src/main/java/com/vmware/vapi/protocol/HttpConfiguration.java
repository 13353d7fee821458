/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). HTTP settings of a connection; no vAPI
 * endpoint is reached here (ProtocolFactory), so nothing reads them.
 */
package com.vmware.vapi.protocol;

import java.security.KeyStore;
import java.security.cert.CertStore;

public class HttpConfiguration {

    private HttpConfiguration() {
    }

    public static class Builder {
        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            return this;
        }

        public HttpConfiguration getConfig() {
            return new HttpConfiguration();
        }
    }

    /** Trusted certificates, client key and revocation lists. */
    public static class SslConfiguration {
        public SslConfiguration(KeyStore trustStore) {
        }

        public SslConfiguration(KeyStore trustStore, KeyStore keyStore, char[] keyPassword,
                CertStore crlStore) {
        }
    }
}
