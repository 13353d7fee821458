/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). Where the token service is and what is trusted.
 */
package com.vmware.vim.sso.client;

import java.net.URL;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

public class SecurityTokenServiceConfig {

    /** The service address and the certificates its connection is trusted by. */
    public static class ConnectionConfig {
        private final URL _url;
        private final X509Certificate[] _trustedCertificates;
        private final String _sslProtocol;

        public ConnectionConfig(URL url, X509Certificate[] trustedCertificates, String sslProtocol) {
            _url = url;
            _trustedCertificates = trustedCertificates;
            _sslProtocol = sslProtocol;
        }

        public URL getUrl() {
            return _url;
        }

        public X509Certificate[] getTrustedCertificates() {
            return _trustedCertificates;
        }

        public String getSslProtocol() {
            return _sslProtocol;
        }
    }

    /** The key and certificate with which holder-of-key requests are signed. */
    public static class HolderOfKeyConfig {
        private final PrivateKey _privateKey;
        private final X509Certificate _certificate;
        private final Provider _provider;

        public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, Provider provider) {
            _privateKey = privateKey;
            _certificate = certificate;
            _provider = provider;
        }

        public PrivateKey getPrivateKey() {
            return _privateKey;
        }

        public X509Certificate getCertificate() {
            return _certificate;
        }

        public Provider getProvider() {
            return _provider;
        }
    }

    private final ConnectionConfig _connectionConfig;
    private final X509Certificate[] _trustedRootCertificates;
    private final ExecutorService _executorService;
    private final HolderOfKeyConfig _holderOfKeyConfig;

    public SecurityTokenServiceConfig(ConnectionConfig connectionConfig,
            X509Certificate[] trustedRootCertificates, ExecutorService executorService,
            HolderOfKeyConfig holderOfKeyConfig) {
        _connectionConfig = connectionConfig;
        _trustedRootCertificates = trustedRootCertificates;
        _executorService = executorService;
        _holderOfKeyConfig = holderOfKeyConfig;
    }

    public ConnectionConfig getConnectionConfig() {
        return _connectionConfig;
    }

    public X509Certificate[] getTrustedRootCertificates() {
        return _trustedRootCertificates;
    }

    public ExecutorService getExecutorService() {
        return _executorService;
    }

    public HolderOfKeyConfig getHolderOfKeyConfig() {
        return _holderOfKeyConfig;
    }
}
