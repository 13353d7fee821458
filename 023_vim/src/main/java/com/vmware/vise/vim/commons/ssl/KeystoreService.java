package com.vmware.vise.vim.commons.ssl;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * The key store of the client and the certificates it trusts for SSL.
 */
public interface KeystoreService {

   KeyStore getKeyStore();

   String getKeyStorePassword();

   X509Certificate[] getSslTrustCertificates();
}
