package com.vmware.vise.vim.commons.ssl;

import com.vmware.vim.vmomi.client.http.impl.ThumbprintTrustManager;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.http.HttpClientFactory;
import com.vmware.vise.util.http.NoOpTrustManager;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.util.VecsUtil;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.ssl.PrivateKeyDetails;
import org.apache.http.conn.ssl.PrivateKeyStrategy;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Implements a builder for SSL-related classes, such as SSLContext,
 * SSLSocketFactory and HttpClient.
 *
 */
@NotThreadSafe
public class SSLBuilder {
   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

   @Nonnull
   private String _protocol = "TLSv1.2";

   private SecureRandom _secureRandom;
   private String[] _enabledProtocols;
   private String[] _enabledCipherSuites;
   private String[] _thumbprints;
   private String _thumbprintAlgorithm = "SHA-1";
   private Map<KeyStore, TrustStrategy> _trustStores;
   private KeyStore _keyStore;
   private char[] _keyStorePassword;
   private CertStore _crlCertStore;
   private boolean _performCrlValidation = true;
   private PrivateKeyStrategy _privateKeyAliasStrategy;

   private Integer _socketReadTimeout = null;
   private Integer _socketConnectionTimeout = null;

   /**
    * Sets protocol, enabled protocols and enabled cipher suites, if specified.
    *
    * @param configProvider a not {@code null} provider of the SSL configuration
    * @return this builder instance
    */
   public SSLBuilder sslConfigurationProvider(
         @Nonnull SSLConfigurationProvider configProvider) {
      String protocol = configProvider.getProtocol();
      if (!StringUtil.isNullOrWhitespace(protocol)) {
         _protocol = protocol;
      }
      _enabledProtocols = configProvider.getEnabledProtocols();
      _enabledCipherSuites = configProvider.getEnabledCipherSuites();
      return this;
   }

   /**
    * Sets the protocol for building the SSLContext. Default is "TLSv1.2".
    * For a list of valid protocols {@link SSLContext#getInstance}
    * <p>
    * This is equivalent to {@code protocol("TLS");}
    *
    * @return this builder instance
    */
   public SSLBuilder useTLS() {
      _protocol = "TLS";
      return this;
   }

   /**
    * Sets the protocol for building the SSLContext. Default is "TLSv1.2".
    * For a list of valid protocols {@link SSLContext#getInstance}
    * <p>
    * This is equivalent to {@code protocol("SSL");}
    *
    * @return this builder instance
    */
   public SSLBuilder useSSL() {
      _protocol = "SSL";
      return this;
   }

   /**
    * Sets the protocol for building the SSLContext. Default is "TLSv1.2".
    * For a list of valid protocols {@link SSLContext#getInstance}
    *
    * @param protocol a not null not empty string
    * @return this builder instance
    */
   public SSLBuilder protocol(@Nonnull String protocol) {
      Validate.isTrue(!StringUtil.isNullOrWhitespace(protocol),
            "Invalid protocol: '" + protocol + "'");
      _protocol = protocol;
      return this;
   }

   /**
    * Sets a SecureRandom to use when initializing the SSLContext.
    *
    * @param random a not null SecureRandom
    * @return this builder instance
    */
   public SSLBuilder secureRandom(@Nonnull SecureRandom random) {
      Validate.notNull(random);
      _secureRandom = random;
      return this;
   }

   /**
    * Sets a list of TLS/SSL protocols that are enabled for SSL connection
    * sockets created by this builder. This is an optional parameter see
    * {@link SSLSocket#setEnabledProtocols}.
    *
    * @param enabledProtocols - list of enabled protocols
    * @return this builder instance
    */
   public SSLBuilder enabledProtocols(@Nonnull String[] enabledProtocols) {
      ValidationUtil.noNullOrWhitespaceElements(enabledProtocols, false);
      _enabledProtocols = enabledProtocols;
      return this;
   }

   /**
    * Sets a list of TLS/SSL enabled cipher suite for SSL connection sockets
    * created by this builder. This is an optional parameter see
    * {@link SSLSocket#setEnabledCipherSuites}.
    *
    * @param cipherSuites - list of enabled cipher suite
    * @return this builder instance
    */
   public SSLBuilder enabledCipherSuites(@Nonnull String[] cipherSuites) {
      ValidationUtil.noNullOrWhitespaceElements(cipherSuites, false);
      _enabledCipherSuites = cipherSuites;
      return this;
   }

  /**
    * Sets a not null not empty certificate thumbprint to verify against.
    * It uses a ThumbprintTrustManager, which could be viewed as a cert store
    * with one certificate.
    *
    * @param certThumbprint - certificate thumbprint in hex
    * in the form {@code e3:00:94:...:20:36}
    * @return this builder instance
    */
   public SSLBuilder thumbprint(@Nonnull String certThumbprint) {
      Validate.isTrue(!StringUtil.isNullOrWhitespace(certThumbprint),
            "the thumbprint is null or whitespace");
      _thumbprints = new String[] { certThumbprint };
      return this;
   }

   /**
    * Sets not null not empty certificate thumbprints to verify against.
    * It uses a ThumbprintTrustManager, which could be viewed as a cert store
    * with multiple certificates.
    *
    * @param thumbprints - array of certificate thumbprints in hex
    * in the form {@code e3:00:94:...:20:36}
    * @return this builder instance
    */
   public SSLBuilder thumbprints(@Nonnull String[] thumbprints) {
      ValidationUtil.noNullOrWhitespaceElements(thumbprints, false);
      _thumbprints = thumbprints;
      return this;
   }

   /**
    * Sets the hash algorithm for all thumbprints, a message digest algorithm
    * name. The default is "SHA-1".
    *
    * @param algorithm - certificate digest algorithm to use in all thumbprints
    * @return this builder instance
    */
   public SSLBuilder thumbprintAlgorithm(@Nonnull String algorithm) {
      Validate.isTrue(!StringUtil.isNullOrWhitespace(algorithm),
            "the algorithm is null or whitespace");
      _thumbprintAlgorithm = algorithm;
      return this;
   }

   /**
    * Adds a key store with trust anchors to be used when SSL sockets are created.
    *
    * @param keyStore                a not null key store for trust anchors
    * @return this builder instance
    */
   public SSLBuilder addTrustStore(@Nonnull KeyStore keyStore) {
      return addTrustStore(keyStore, null);
   }

   /**
    * Adds a key store and a certificate validation strategy to be used
    * when SSL sockets are created.
    *
    * @param keyStore                a not null key store for trust anchors
    * @param trustStrategy           an optional and overriding strategy for trusting certificates
    *                                within the {@code trustStore}
    * @return this builder instance
    */
   public SSLBuilder addTrustStore(@Nonnull KeyStore keyStore,  @Nullable TrustStrategy trustStrategy) {
      Validate.notNull(keyStore);
      if (_trustStores == null) {
         _trustStores = new HashMap<>();
      }
      _trustStores.put(keyStore, trustStrategy);
      return this;
   }

   /**
    * Adds a certificate to the trust store i.e. {@link #addTrustStore}
    *
    * @param certificate a not null certificate in PEM string format
    * @return this builder instance
    * @throws CertificateException           or a parsing exception
    * @throws UnsupportedEncodingException
    */
   public SSLBuilder addTrustedCertificate(@Nonnull String certificate)
         throws UnsupportedEncodingException, CertificateException {

      Validate.notEmpty(certificate);
      Certificate cert = CertificateUtil.generateCertificate(certificate);
      return addTrustedCertificate(cert);
   }

   /**
    * Adds a certificate to the trust store i.e. {@link #addTrustStore}
    *
    * @param certificate a not null trust anchor certificate
    * @return this builder instance
    * @throws CertificateException
    */
   public SSLBuilder addTrustedCertificate(Certificate certificate)
         throws CertificateException {

      Validate.notNull(certificate);

      try {
         KeyStore trustStore = KeyStore.getInstance("JKS");
         trustStore.load(null);
         KeyStore.TrustedCertificateEntry cert = new KeyStore.TrustedCertificateEntry(certificate);
         trustStore.setEntry("defaultAlias", cert, null);

         return addTrustStore(trustStore);
      } catch (Exception e) {
         throw new CertificateException(
               "Error when creating a temporary keystore", e);
      }
   }

   /**
    * Sets a key store with authentication material
    *
    * @param keyStore a not null authentication material for the SSLContext
    * @param password an optional password to unlock the {@code keyStore}. Could be null of empty
    * @return this builder instance
    */
   public SSLBuilder keyStore(@Nonnull KeyStore keyStore, @Nullable char[] password) {
      Validate.notNull(keyStore);
      _keyStore = keyStore;
      _keyStorePassword = password;
      return this;
   }

   /**
    * Sets an alias strategy in case the keystore was set. See {@link #keyStore}.
    * Counts only if authentication material was specified via {@link #keyStore}.
    *
    * @param privateKeyStrategy a not null strategy
    * @return this builder instance
    */
   public SSLBuilder privateKeyAliasStrategy(@Nonnull PrivateKeyStrategy privateKeyStrategy) {
      Validate.notNull(privateKeyStrategy);
      _privateKeyAliasStrategy = privateKeyStrategy;
      return this;
   }

   /**
    * Sets a cert store with certificate revocation list items. Upon certificate
    * verification, the CRL items will be checked before a certificate is considered
    * trusted. If a certificate is found in the CRL, the verification will fail.
    * Default behaviour is that the CRL validation is being performed.
    * Note that the VECS CRL store will be used by default, if no specific CRL store is provided.
    *
    * @param crlCertStore a not null cert store
    * @return this builder instance
    */
   public SSLBuilder crlCertStore(@Nonnull CertStore crlCertStore) {
      Validate.notNull(crlCertStore);
      _crlCertStore = crlCertStore;
      return this;
   }

   /**
    * Skips CRL validation.
    *
    * @return this builder instance
    */
   public SSLBuilder skipCrlValidation() {
      _performCrlValidation = false;
      return this;
   }

   /**
    * Sets the {@code Socket} read timeout in ms. See {@link Socket#setSoTimeout}.
    * Null is not allowed.
    *
    * @param readTimeout
    * @return this builder instance
    */
   public SSLBuilder socketReadTimeout(@Nonnull Integer readTimeout) {
      _socketReadTimeout = readTimeout;
      return this;
   }

   /**
    * Sets the {@code Socket} read timeout in ms, same as {@link #socketReadTimeout}.
    *
    * @param timeout
    * @return this builder instance
    */
   public SSLBuilder socketTimeout(@Nonnull Integer timeout) {
      return socketReadTimeout(timeout);
   }


   /**
    * Sets the {@code Socket} connection timeout in ms. See {@link Socket#connect}.
    * Null is not allowed.
    *
    * @param connectionTimeout
    * @return this builder instance
    */
   public SSLBuilder socketConnectionTimeout(@Nonnull Integer connectionTimeout) {
      _socketConnectionTimeout = connectionTimeout;
      return this;
   }

   /**
    *
    * @return a not null {@code SSLContext} instance
    * @throws {@link SSLException} with a wrapped exception if the context could not be built
    */
   @Nonnull
   public SSLContext buildSSLContext() throws SSLException {
      return doBuildSSLContext().first;
   }

   /**
    *
    * @return A fully-functional but less secure {@code SSLContext} instance, could
    *         be used for development/test/POC purposes.
    * @throws {@link SSLException} with a wrapped exception if the context could not be built
    */
   @Nonnull
   public SSLContext buildAllowAllSSLContext() throws SSLException {
      try {
         SSLContext sslContext = SSLContext.getInstance(_protocol);
         sslContext.init(null, new TrustManager[] { new NoOpTrustManager() }, _secureRandom);
         return sslContext;
      } catch (Exception e) {
         throw new SSLException("Failed to create an SSLContext", e);
      }
   }

   /**
    * If enabled protocols, enabled ciphers or a read timeout are set, the method builds
    * a SSLSocketFactory which will create SSL Sockets which override certain SSL options:
    * {@link SSLSocketFactory#createSocket()}
    *
    * @return a not null {@code SSLSocketFactory} instance which could be used
    * to build SSL sockets with {@code SSLSocket#getSoTimeout} etc.
    * @throws {@link SSLException} with a wrapped exception if the client could not be built
    */
   @Nonnull
   public SSLSocketFactory buildSSLSocketFactory() throws SSLException {
      return doBuildSSLSocketFactory(buildSSLContext());
   }

   /**
    * The method builds
    * a SSLSocketFactory which will create SSL Sockets which override certain SSL options:
    * {@link SSLSocketFactory#createSocket()}
    *
    * @return A fully-functional but less secure {@code SSLSocketFactory} instance.
    *         Could be used for development/test/POC purposes.
    * @throws {@link SSLException} with a wrapped exception if the client could not be built
    */
   @Nonnull
   public SSLSocketFactory buildAllowAllSSLSocketFactory() throws SSLException {
      return doBuildSSLSocketFactory(buildAllowAllSSLContext());
   }

  /**
    * @return a not null HttpClient
    * @throws {@link SSLException} with a wrapped exception if the client could not be built
    */
   @Nonnull
   public HttpClient buildHttpClient() throws SSLException {
      try {
         return doBuildHttpClient(false);
      } catch (SSLException e) {
         throw e;
      } catch (Exception e) {
         throw new SSLException("Failed to build an HttpClient", e);
      }
   }

   /**
    * Less secure but fully-functional. Could be used for development/test/POC purposes.
    * Ignores all certificate and hostname verification.
    *
    * @return a not null HttpClient
    * @throws {@link SSLException} with a wrapped exception if the client could not be built
    */
   @Nonnull
   public HttpClient buildAllowAllHttpClient() throws SSLException {
      SSLSocketFactory sockFactory = buildAllowAllSSLSocketFactory();
      HttpClient client = HttpClientFactory.getInstance();
      client.setSSLSocketFactory(sockFactory);
      client.setHostnameVerifier(SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
      return client;
   }

   /**
    * @return null if the client could not be built
    */
   @Nonnull
   public HttpClient buildHttpClientIgnoreErrors() {
      try {
         return doBuildHttpClient(true);
      } catch (Exception ignored) {
         return null;
      }
   }

   @Nonnull
   private HttpClient doBuildHttpClient(boolean ignoreErrors)
         throws SSLException {

      HttpClient client = HttpClientFactory.getInstance();
      try {
         Pair<SSLContext, ThumbprintTrustManager> pair = doBuildSSLContext();
         SSLContext sslContext = pair.first;
         ThumbprintTrustManager tpTrustManager = pair.second;

         HostnameVerifier hostVerifier = tpTrustManager != null?
             tpTrustManager.new HostnameVerifier()
             : SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

         SSLSocketFactory sockFactory = doBuildSSLSocketFactory(sslContext);
         client.setSSLSocketFactory(sockFactory);
         client.setHostnameVerifier(hostVerifier);

         if (_socketReadTimeout != null) {
            client.setSocketReadTimeout(_socketReadTimeout);
         }

         if (_socketConnectionTimeout != null) {
            client.setSocketConnectionTimeout(_socketConnectionTimeout);
         }
      } catch (Exception e) {
         _logger.error("Failed to initialize the HttpClient", e);
         if (!ignoreErrors) {
            throw new SSLException("Failed to initialize the HttpClient", e);
         }
      }

      return client;
   }

   /**
    * Wraps the context's socket factory in a proxy that applies the enabled
    * protocols, cipher suites and read timeout to every created socket.
    * Returns the plain factory when none of them is set.
    */
   @Nonnull
   private SSLSocketFactory doBuildSSLSocketFactory(@Nonnull final SSLContext sslContext) {
      final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
      if (_enabledProtocols == null && _enabledCipherSuites == null && _socketReadTimeout == null) {
         return sslSocketFactory;
      }
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(SSLSocketFactory.class);
      enhancer.setCallback(new MethodInterceptor() {
         @Override
         public Object intercept(Object object, Method method, Object[] args,
                  MethodProxy methodProxy) throws Throwable {
            Object socket = methodProxy.invoke(sslSocketFactory, args);
            if ("createSocket".equals(method.getName()) && socket instanceof SSLSocket) {
               SSLSocket sslSocket = (SSLSocket) socket;
               if (_enabledProtocols != null) {
                  sslSocket.setEnabledProtocols(_enabledProtocols);
               }
               if (_enabledCipherSuites != null) {
                  sslSocket.setEnabledCipherSuites(_enabledCipherSuites);
               }
               if (_socketReadTimeout != null) {
                  sslSocket.setSoTimeout(_socketReadTimeout);
               }
            }

            return socket;
         }
      });
      enhancer.setClassLoader(SSLBuilder.class.getClassLoader());
      return (SSLSocketFactory) enhancer.create();
   }

   private Pair<SSLContext, ThumbprintTrustManager> doBuildSSLContext()
         throws SSLException {

      Pair<SSLContext, ThumbprintTrustManager> pair = null;
      try {
         SSLContext sslContext = SSLContext.getInstance(_protocol);

         ThumbprintTrustManager tptm = null;
         TrustManager[] tmins;
         if (_thumbprints != null && _thumbprints.length != 0) {
            KeyStore trustStore = null;
            TrustStrategy trustStrategy = null;
            if (_trustStores != null) {
               if (_trustStores.size() > 1) {
                  throw new IllegalStateException(
                        "When using thumbprints, no more than one trust store is allowed, but "
                              +  _trustStores.size() + " are specified");
               }

               Map.Entry<KeyStore, TrustStrategy> entry = _trustStores.entrySet().iterator().next();
               trustStore = entry.getKey();
               trustStrategy = entry.getValue();
            }

            SslThumbprintVerifier verifier = new SslThumbprintVerifier();
            verifier.setThumbprints(_thumbprints);
            CertStore certStore = getCrlCertStore();
            tmins = new TrustManager[1];
            tptm = new ThumbprintTrustManager(trustStore, certStore, verifier, _thumbprintAlgorithm);
            // A specified trust strategy gets the first say on trusting the chain,
            // before the thumbprint check.
            X509TrustManager trustMgr = tptm;
            if (trustStrategy != null) {
               trustMgr = new TrustManagerDelegate(tptm, trustStrategy, null);
            }
            tmins[0] = trustMgr;
         } else {
            tmins = createTrustManagers();
         }
         KeyManager[] kmins = createKeyManagers();
         sslContext.init(kmins, tmins, _secureRandom);

         pair = new Pair<>(sslContext, tptm);

      } catch (Exception e) {
         throw new SSLException("Failed to create an SSLContext", e);
      }

      return pair;
   }

   private TrustManager[] createTrustManagers() throws NoSuchAlgorithmException,
         KeyStoreException {
      if (_trustStores == null) {
         return null;
      }

      if (_trustStores.size() == 1) {
         Map.Entry<KeyStore, TrustStrategy> entry = _trustStores.entrySet().iterator().next();
         return createTrustManagers(entry.getKey(), entry.getValue(), getCrlCertStore());
      } else {
         Set<TrustManager> trustManagers = new HashSet<>();
         for (Map.Entry<KeyStore, TrustStrategy> entry : _trustStores
               .entrySet()) {
            TrustManager[] trustManagerArr = createTrustManagers(entry.getKey(),
                  entry.getValue(), getCrlCertStore());
            if (trustManagerArr != null) {
               Collections.addAll(trustManagers, trustManagerArr);
            }
         }

         if (trustManagers.size() == 0) {
            return null;
         }

         // An SSLContext uses only its first X509 trust manager, so one manager asks them all.
         return new TrustManager[] { new AnyTrustManagerDelegate(trustManagers) };
      }
   }

   private static TrustManager[] createTrustManagers(KeyStore trustStore,
         TrustStrategy trustStrategy,
         CertStore crlCertStore) throws NoSuchAlgorithmException, KeyStoreException {

      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(trustStore);
      TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

      if (trustManagers != null
            && (trustStrategy != null || crlCertStore != null)) {
         for (int i = 0; i < trustManagers.length; i++) {
            TrustManager tm = trustManagers[i];
            if (tm instanceof X509TrustManager) {
               trustManagers[i] = new TrustManagerDelegate(
                     (X509TrustManager) tm, trustStrategy, crlCertStore);
            }
         }
      }

      return trustManagers;
   }

   private KeyManager[] createKeyManagers()
         throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {

      if (_keyStore == null) {
         return null;
      }

      KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm());
      kmFactory.init(_keyStore, _keyStorePassword);
      KeyManager[] keyManagers = kmFactory.getKeyManagers();

      if (keyManagers != null && _privateKeyAliasStrategy != null)  {
         for (int i = 0; i < keyManagers.length; i++) {
            KeyManager km = keyManagers[i];
            if (km instanceof X509KeyManager) {
               keyManagers[i] = new KeyManagerDelegate(
                     (X509KeyManager) km, _privateKeyAliasStrategy);
            }
         }
      }

      return keyManagers;
   }

   @Nullable
   private CertStore getCrlCertStore() {
      if (!_performCrlValidation) {
         return null;
      }
      return _crlCertStore != null? _crlCertStore : VecsUtil.getVecsCrlCertStore();
   }

   static class TrustManagerDelegate implements X509TrustManager {

      @Nonnull
      private final X509TrustManager _trustManager;

      @Nullable
      private final TrustStrategy _trustStrategy;

      @Nullable
      private final CertStore _crlCertStore;

      TrustManagerDelegate(@Nonnull X509TrustManager trustManager,
            @Nullable TrustStrategy trustStrategy, @Nullable CertStore crlCertStore) {
         _trustManager = trustManager;
         _trustStrategy = trustStrategy;
         _crlCertStore = crlCertStore;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         _trustManager.checkClientTrusted(chain, authType);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         if (_trustStrategy != null && _trustStrategy.isTrusted(chain, authType)) {
            return;
         }
         validateCertChainWithCrl(chain);
         _trustManager.checkServerTrusted(chain, authType);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return _trustManager.getAcceptedIssuers();
      }

      private void validateCertChainWithCrl(X509Certificate[] chain) throws CertificateException {
         if (_crlCertStore == null) {
            return;
         }
         try {
            // iterate over the cert chain to decide whether it is acceptable
            for (X509Certificate cert : chain) {
               // find CRLs which apply to this cert
               X509CRLSelector certSelector = new X509CRLSelector();
               certSelector.setCertificateChecking(cert);

               Collection<? extends CRL> crls = _crlCertStore.getCRLs(certSelector);
               for (CRL crl : crls) {
                  if (crl.isRevoked(cert)) {
                     StringBuilder sb = new StringBuilder(200);
                     sb.append("The certificate is revoked")
                        .append("\nCert Issuer DN=").append(cert.getIssuerDN())
                        .append("\nCert Subject DN=").append(cert.getSubjectDN());

                     if (crl instanceof X509CRL) {
                        X509CRL x509Crl = (X509CRL) crl;
                        sb.append("\nCRL Issuer DN=").append(x509Crl.getIssuerDN())
                        .append("\nCRL date=") .append(x509Crl.getThisUpdate());
                     }
                     throw new CertificateException(sb.toString());
                  }
               }
            }
         } catch (CertStoreException e) {
            throw new CertificateException("Failed to validate a certificate against CRL", e);
         }
      }
   }

   /**
    * Trusts a chain that any of its X509 trust managers trusts.
    */
   static class AnyTrustManagerDelegate implements X509TrustManager {

      @Nonnull
      private final Collection<TrustManager> _trustManagers;

      AnyTrustManagerDelegate(@Nonnull Collection<TrustManager> trustManagers) {
         _trustManagers = trustManagers;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         check(chain, authType, true);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
         check(chain, authType, false);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         Set<X509Certificate> issuers = new HashSet<>();
         for (TrustManager tm : _trustManagers) {
            if (tm instanceof X509TrustManager) {
               Collections.addAll(issuers, ((X509TrustManager) tm).getAcceptedIssuers());
            }
         }
         return issuers.toArray(new X509Certificate[0]);
      }

      private void check(X509Certificate[] chain, String authType, boolean client)
            throws CertificateException {
         CertificateException failure = new CertificateException("No X509 trust manager");
         for (TrustManager tm : _trustManagers) {
            if (tm instanceof X509TrustManager) {
               try {
                  if (client) {
                     ((X509TrustManager) tm).checkClientTrusted(chain, authType);
                  } else {
                     ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                  }
                  return;
               } catch (CertificateException e) {
                  failure = e;
               }
            }
         }
         throw failure;
      }
   }

   static class KeyManagerDelegate implements X509KeyManager {

      private final X509KeyManager _keyManager;
      private final PrivateKeyStrategy _aliasStrategy;

      KeyManagerDelegate(X509KeyManager keyManager, PrivateKeyStrategy aliasStrategy) {
         _keyManager = keyManager;
         _aliasStrategy = aliasStrategy;
      }

      @Override
      public String[] getClientAliases(String keyType, Principal[] issuers) {
         return _keyManager.getClientAliases(keyType, issuers);
      }

      @Override
      public String chooseClientAlias(String[] keyTypes,
                                      Principal[] issuers,
                                      Socket socket) {
         Map<String, PrivateKeyDetails> map = new HashMap<String, PrivateKeyDetails>();
         for (String keyType: keyTypes) {
            String[] aliases = _keyManager.getClientAliases(keyType, issuers);
            if (aliases != null) {
               for (String alias: aliases) {
                  X509Certificate[] certs = _keyManager.getCertificateChain(alias);
                  map.put(alias, new PrivateKeyDetails(keyType, certs));
               }
            }
         }
         return _aliasStrategy.chooseAlias(map, socket);
      }

      @Override
      public String[] getServerAliases(String keyType, Principal[] issuers) {
         return _keyManager.getServerAliases(keyType, issuers);
      }

      @Override
      public String chooseServerAlias(String keyType,
                                      Principal[] issuers,
                                      Socket socket) {
         Map<String, PrivateKeyDetails> map = new HashMap<String, PrivateKeyDetails>();
         String[] aliases = _keyManager.getServerAliases(keyType, issuers);
         if (aliases != null) {
            for (String alias: aliases) {
               X509Certificate[] certs = _keyManager.getCertificateChain(alias);
               map.put(alias, new PrivateKeyDetails(keyType, certs));
            }
         }
         return _aliasStrategy.chooseAlias(map, socket);
      }

      @Override
      public X509Certificate[] getCertificateChain(String alias) {
         return _keyManager.getCertificateChain(alias);
      }

      @Override
      public PrivateKey getPrivateKey(String alias) {
         return _keyManager.getPrivateKey(alias);
      }
   }
}
