// Stands in for the management server's client binding (outside code): a trust manager that also accepts known thumbprints.
package com.vmware.vim.vmomi.client.http.impl;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

/**
 * Trusts a server certificate chain when a CA of the trust store signed it, or else when the
 * verifier accepts the SHA-1 thumbprint of its first certificate. With neither a store nor a
 * verifier, nothing is trusted.
 */
public class ThumbprintTrustManager implements X509TrustManager {
   private final X509TrustManager _storeTrustManager;
   private final ThumbprintVerifier _verifier;
   private final String _algorithm;
   /** Thumbprints accepted by the verifier; their host names are not checked. */
   private final Set<String> _thumbprintTrusted =
         Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

   public ThumbprintTrustManager() {
      this(null, null);
   }

   public ThumbprintTrustManager(KeyStore trustStore, ThumbprintVerifier verifier) {
      this(trustStore, null, verifier, "SHA-1");
   }

   public ThumbprintTrustManager(KeyStore trustStore, CertStore crlStore,
         ThumbprintVerifier verifier, String thumbprintAlgorithm) {
      _verifier = verifier;
      _algorithm = thumbprintAlgorithm == null ? "SHA-1" : thumbprintAlgorithm;
      _storeTrustManager = trustStore == null ? null : storeTrustManager(trustStore);
   }

   private static X509TrustManager storeTrustManager(KeyStore trustStore) {
      try {
         TrustManagerFactory tmf =
               TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(trustStore);
         for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
               return (X509TrustManager) tm;
            }
         }
         return null;
      } catch (Exception e) {
         throw new IllegalArgumentException("Unusable trust store", e);
      }
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      throw new CertificateException("Client certificates are not accepted");
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      if (chain == null || chain.length == 0) {
         throw new CertificateException("Empty certificate chain");
      }
      String thumbprint = thumbprint(chain[0], _algorithm);
      boolean trusted = false;
      if (_storeTrustManager != null) {
         try {
            _storeTrustManager.checkServerTrusted(chain, authType);
            trusted = true;
         } catch (CertificateException e) {
            trusted = false;
         }
      }
      ThumbprintVerifier.Result result = ThumbprintVerifier.Result.MISMATCH;
      if (!trusted && _verifier != null) {
         result = _verifier.verify(thumbprint);
         if (result == ThumbprintVerifier.Result.MATCH) {
            _thumbprintTrusted.add(thumbprint);
         }
      }
      if (!trusted && result != ThumbprintVerifier.Result.MATCH) {
         throw new CertificateException("Server certificate with thumbprint " + thumbprint
               + " is not trusted");
      }
      if (_verifier != null) {
         try {
            _verifier.onSuccess(chain, thumbprint, result, trusted, false);
         } catch (SSLException e) {
            throw new CertificateException(e);
         }
      }
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return _storeTrustManager == null ? new X509Certificate[0]
            : _storeTrustManager.getAcceptedIssuers();
   }

   /**
    * The thumbprint of a certificate: the digest of its DER form, upper-case hex bytes joined by
    * colons.
    */
   public static String thumbprint(Certificate cert, String algorithm)
         throws CertificateException {
      try {
         byte[] digest = MessageDigest.getInstance(algorithm).digest(cert.getEncoded());
         StringBuilder sb = new StringBuilder();
         for (byte b : digest) {
            if (sb.length() > 0) {
               sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
         }
         return sb.toString();
      } catch (java.security.NoSuchAlgorithmException e) {
         throw new CertificateException(e);
      }
   }

   /**
    * Accepts the host name of a server whose certificate was trusted by its thumbprint; other
    * servers must match the name in their certificate.
    */
   public class HostnameVerifier implements javax.net.ssl.HostnameVerifier {
      private final javax.net.ssl.HostnameVerifier _default = new DefaultHostnameVerifier();

      @Override
      public boolean verify(String hostname, SSLSession session) {
         try {
            Certificate[] peer = session.getPeerCertificates();
            if (peer.length > 0 && _thumbprintTrusted.contains(thumbprint(peer[0], _algorithm))) {
               return true;
            }
         } catch (SSLPeerUnverifiedException | CertificateException e) {
            return false;
         }
         return _default.verify(hostname, session);
      }
   }
}
