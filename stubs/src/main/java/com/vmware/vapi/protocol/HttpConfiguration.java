/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). HTTP settings of a connection.
 */
package com.vmware.vapi.protocol;

import java.security.KeyStore;
import java.security.cert.CertStore;

public class HttpConfiguration {

    private final SslConfiguration _sslConfiguration;

    private HttpConfiguration(SslConfiguration sslConfiguration) {
        _sslConfiguration = sslConfiguration;
    }

    public SslConfiguration getSslConfiguration() {
        return _sslConfiguration;
    }

    public static class Builder {
        private SslConfiguration _sslConfiguration;

        public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
            _sslConfiguration = sslConfiguration;
            return this;
        }

        public HttpConfiguration getConfig() {
            return new HttpConfiguration(_sslConfiguration);
        }
    }

    /** Trusted certificates, client key and revocation lists. */
    public static class SslConfiguration {
        private final KeyStore _trustStore;
        private final KeyStore _keyStore;
        private final char[] _keyPassword;
        private final CertStore _crlStore;

        public SslConfiguration(KeyStore trustStore) {
            this(trustStore, null, null, null);
        }

        public SslConfiguration(KeyStore trustStore, KeyStore keyStore, char[] keyPassword,
                CertStore crlStore) {
            _trustStore = trustStore;
            _keyStore = keyStore;
            _keyPassword = keyPassword;
            _crlStore = crlStore;
        }

        public KeyStore getTrustStore() {
            return _trustStore;
        }

        public KeyStore getKeyStore() {
            return _keyStore;
        }

        public char[] getKeyPassword() {
            return _keyPassword;
        }

        public CertStore getCrlStore() {
            return _crlStore;
        }
    }
}
