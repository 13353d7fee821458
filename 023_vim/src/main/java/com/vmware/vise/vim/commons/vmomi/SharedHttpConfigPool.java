package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.KeystoreUtil;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A data structure that manages some shared and reusable
 * {@link HttpConfiguration} objects. The class manages HTTP configuration-s
 * at a connection target level (the identifier being an URL string - see
 * {@link #getHttpConfig(String)}).
 *
 * <p>Although the class reuses a trust KeyStore (if one was returned from
 * {@link #getHttpConfig(String)}), it won't return one which doesn't
 * pertain to the passed-in URL. The keystore management should be done in a
 * wrapper class.
 * <p>This class supports some basic reference counting of the
 * {@link HttpConfiguration} objects - see the HTTP-config getter and release
 * methods.
 */
public class SharedHttpConfigPool implements HttpConfigurationProvider {
   public static final int DEFAULT_KEEP_ALIVE_PERIOD = 45 * 1000; // 45 seconds

   private static final Log      _logger =
         LogFactory.getLog(SharedHttpConfigPool.class);

   private static final String DEFAULT_ALIAS = "SslTrustAnchor";

   // Cached verifier which allows all thumbprints.
   protected static final ThumbprintVerifier ALLOW_ALL_THUMBPRINT_VERIFIER =
         ThumbprintVerifier.Factory.createAllowAllThumbprintVerifier();

   protected final int _maxConnections;
   protected final int _timeoutInMillis;
   protected final int _keepAlivePeriodMillis;

   @Nullable
   protected final KeystoreService _keystoreService;

   protected final ReadWriteLock       _lock = new ReentrantReadWriteLock();
   @GuardedBy("_lock")
   protected final Map<String, SharedHttpConfig> _httpConfigDataByUrl =
                                             new HashMap<String, SharedHttpConfig>();

   /**
    * C'tor
    * @see #SharedHttpConfigPool(KeystoreService, int, int)
    */
   public SharedHttpConfigPool(@Nonnegative int maxConnections,
                               @Nonnegative int timeoutInMillis) {
      this(null, maxConnections, timeoutInMillis);
   }

   /**
    * C'tor.
    *
    * @param keystoreService
    * {@link KeystoreService} implementation. If not null the object is used to
    * retrieve the system keystore (e.g. when
    * {@link #getHttpConfig(String, KeyStore, String)} is called with
    * null {@code keyStore} and null {@code expectedCertificateThumbprint})
    * @param maxConnections
    * the maximum of connections that a {@link HttpConfiguration} object can
    * hold
    * @param timeoutInMillis - the read timeout value in milliseconds.
    * @throws IllegalArgumentException if {@code timeoutInMillis} or
    * {@code maxConnections} are smaller than 1.
    * {@link HttpConfiguration#setTimeoutMs(int)}
    * @see HttpConfiguration#setMaxConnections(int)
    * @see HttpConfiguration#setDefaultMaxConnectionsPerRoute(int)
    * @see KeystoreService
    */
   public SharedHttpConfigPool(@Nullable KeystoreService keystoreService,
                               @Nonnegative int maxConnections,
                               @Nonnegative int timeoutInMillis) {
      this(keystoreService, maxConnections, timeoutInMillis, DEFAULT_KEEP_ALIVE_PERIOD);
   }

   /**
    * C'tor.
    *
    * @param keystoreService
    * {@link KeystoreService} implementation. If not null the object is used to
    * retrieve the system keystore (e.g. when
    * {@link #getHttpConfig(String, KeyStore, String)} is called with
    * null {@code keyStore} and null {@code expectedCertificateThumbprint})
    * @param maxConnections
    * the maximum of connections that a {@link HttpConfiguration} object can
    * hold
    * @param timeoutInMillis - the read timeout value in milliseconds.
    * @param keepAlivePeriodMillis - the keep-alive period in milliseconds.
    * @throws IllegalArgumentException if {@code timeoutInMillis} or
    * {@code maxConnections} are smaller than 1.
    * {@link HttpConfiguration#setTimeoutMs(int)}
    * @see HttpConfiguration#setMaxConnections(int)
    * @see HttpConfiguration#setDefaultMaxConnectionsPerRoute(int)
    * @see KeystoreService
    */
   public SharedHttpConfigPool(@Nullable KeystoreService keystoreService,
                               @Nonnegative int maxConnections,
                               @Nonnegative int timeoutInMillis,
                               int keepAlivePeriodMillis) {
      Validate.isTrue(maxConnections >= 1,
            "Connection Pool must have at least 1 connection: ", maxConnections);
      Validate.isTrue(timeoutInMillis >= 1,
            "Timeout must be at least 1 millisecond: ", timeoutInMillis);

      _keystoreService = keystoreService;
      _maxConnections = maxConnections;
      _timeoutInMillis = timeoutInMillis;
      _keepAlivePeriodMillis = keepAlivePeriodMillis;
   }

   /**
    * Each invocation, during which some {@link HttpConfiguration} instance
    * is reused, results in incrementing a reference-count-like number. That is,
    * it's quite possible that more than one {@link HttpConfiguration} object are
    * used at a given time. This is achieved by tracking the number of already
    * active sessions which use an already obtained HTTP configuration. After a
    * session ends, the reference count should be decremented. This is an
    * 'equivalent' to a dereference - if the reference count becomes 0, it becomes
    * eligible for garbage collection (this class won't keep any longer any
    * references to a {@link HttpConfiguration} object without incremented
    * reference counter).
    * <p>
    *
    * Further calls to this "getter" for the same {@code identifier}
    * will return the same {@link HttpConfiguration} object. However, if
    * {@link #releaseHttpConfig(String, boolean)} is called with
    * {@code forceEvenIfInUse} == true, further invocations of this method will
    * result in creation of a new {@link HttpConfiguration} object.
    * <p>
    * The system {@link KeyStore} is retrieved when this method is called.
    * The returned {@link HttpConfiguration} object has no
    * {@link ThumbprintVerifier}, so only the trust store decides which hosts are trusted.
    *
    * @param identifier
    * an arbitrary string reference for the connection target, which uniquely
    * specifies the target.
    * @return a non-null {@link HttpConfiguration} object.
    * @throws IllegalArgumentException if {@code identifier} is null or
    * whitespace.
    */
   public HttpConfiguration getHttpConfig(@Nonnull String identifier) {
      Validate.isTrue(!StringUtil.isNullOrWhitespace(identifier),
            "identifier is empty");
      return getHttpConfig(identifier, null, null, null);
   }

   /**
    * @see #getHttpConfig(String)
    */
   public HttpConfiguration getHttpConfig(@Nonnull String identifier,
                                          @Nullable KeyStore keyStore) {
      Validate.isTrue(!StringUtil.isNullOrWhitespace(identifier),
            "identifier is empty");
      return getHttpConfig(identifier, keyStore, null, null);
   }

   /**
    * @see #getHttpConfig(String)
    */
   public HttpConfiguration getHttpConfig(@Nonnull String identifier,
                                          @Nullable KeyStore keyStore,
                                          @Nullable String expectedCertificateThumbprint) {
      Validate.isTrue(!StringUtil.isNullOrWhitespace(identifier),
            "identifier is empty");
      return getHttpConfig(identifier, keyStore, null, expectedCertificateThumbprint);
   }

   /**
    * @see #getHttpConfig(String)
    */
   public HttpConfiguration getHttpConfig(@Nonnull String identifier,
                                          @Nullable String certificate,
                                          @Nullable String thumbprint) {
      Validate.isTrue(!StringUtil.isNullOrWhitespace(identifier),
            "identifier is empty");
      return getHttpConfig(identifier, null, certificate, thumbprint);
   }

   private HttpConfiguration getHttpConfig(@Nonnull String identifier,
                                          @Nullable KeyStore keyStore,
                                          @Nullable String certificate,
                                          @Nullable String expectedCertificateThumbprint) {


      HttpConfiguration existingConfig = getPreexistingConfiguration(identifier);
      if (existingConfig != null) {
         return existingConfig;
      }

      // This part requires a more expensive write lock. Release the lock for now, as
      // another thread might have already created and stored an HTTP config.
      HttpConfiguration newConfig =
            createHttpConfigInternal(keyStore, certificate, expectedCertificateThumbprint);

      if (_logger.isDebugEnabled()) {
         _logger.debug("Created a new HttpConfiguration for " + identifier +": " +
                       Integer.toHexString(System.identityHashCode(newConfig)));
      }

      return insertOrUpdateSharedHttpConfig(identifier, new SharedHttpConfig(newConfig));
   }

   /**
    * Function to retrieve an already created HTTP configuration. It assumes
    * {@code identifier} is not null or whitespace-only string.
    *
    * @return a non-null {@code HttpConfig} object if one has been already
    * created and stored for the given {@code identifier}, or null
    * if no such object was already created.
    */
   protected HttpConfiguration getPreexistingConfiguration(String identifier) {
      // Short circuit in case an object of SharedHttpConfig has been
      // stored for the given identifier

      _lock.writeLock().lock();
      try {
         SharedHttpConfig sharedHttpConfig = _httpConfigDataByUrl.get(identifier);
         if (sharedHttpConfig == null) {
            return null;
         }

         sharedHttpConfig.incrementAndGetActiveSessionCount();

         HttpConfiguration existingConfig = sharedHttpConfig.getHttpConfiguration();
         KeyStore keyStore = existingConfig.getTrustStore();
         ThumbprintVerifier verifier = existingConfig.getThumbprintVerifier();

         if (_logger.isDebugEnabled()) {
            _logger.debug("Found a pre-existing HTTP configuration for " + identifier + ": instance="
                  + Integer.toHexString(System.identityHashCode(existingConfig))
                  + ", trustStore=" + KeystoreUtil.getInfoAboutKeyStore(keyStore)
                  + "\n\nthumbprintVerifier="
                  + getInfoAboutThumbprintVerifier(verifier));
         }

         return existingConfig;
      } finally {
         _lock.writeLock().unlock();
      }
   }

   protected static String getInfoAboutThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      if (thumbprintVerifier == null) {
         return null;
      }
      try {
         StringBuilder sb = new StringBuilder();
         if (thumbprintVerifier instanceof AllowKnownThumbprintVerifier) {
            Field knownThumbprintsField =
                  AllowKnownThumbprintVerifier.class.getDeclaredField("_knownThumbprints");
            knownThumbprintsField.setAccessible(true);

            Object knownThumbprintsObj = knownThumbprintsField.get(thumbprintVerifier);
            String[] knownThumbprints = (String[])knownThumbprintsObj;

            sb.append(thumbprintVerifier.getClass().getName()).append("(")
            .append(Arrays.toString(knownThumbprints)).append(")");
         } else {
            sb.append(thumbprintVerifier);
         }
         return sb.toString();
      } catch (Exception e) {
         if (_logger.isDebugEnabled()) {
            _logger.error("Failed to extract info about the thumbprint verifier", e);
         } else {
            _logger.error("Failed to extract info about the thumbprint verifier: "
                  + e.getMessage());
         }
         return "?";
      }
   }

   /**
    * This method is invoked when we can't find an already created, prepared
    * and stored HTTP configuration.
    *
    * @return a {@code HttpConfig} object to add attach to the url
    * and store internally.
    */
   protected HttpConfiguration insertOrUpdateSharedHttpConfig(
                                                @Nonnull String identifier,
                                                @Nonnull SharedHttpConfig sharedHttpConfig) {
      _lock.writeLock().lock();
      try {
         SharedHttpConfig existingSharedConfig = _httpConfigDataByUrl.get(identifier);
         if (existingSharedConfig != null) {
            sharedHttpConfig = existingSharedConfig;
         } else {
            _httpConfigDataByUrl.put(identifier, sharedHttpConfig);
         }
         sharedHttpConfig.incrementAndGetActiveSessionCount();

         HttpConfiguration httpConfig = sharedHttpConfig.getHttpConfiguration();
         return httpConfig;
      } finally {
         _lock.writeLock().unlock();
      }
   }

   /**
    * Obtains the system-wide {@link KeyStore} object. If a
    * {@link KeystoreService} has been set at instantiation time, it is used.
    * Otherwise {@link KeystoreUtil#getKeyStore()} is invoked.
    */
   protected KeyStore getSystemKeyStore() {
      KeyStore ks = null;
      if (_keystoreService != null) {
         ks = _keystoreService.getKeyStore();
      } else {
         ks = KeystoreUtil.getKeyStore();
      }

      if (_logger.isDebugEnabled()) {
         _logger.debug("Fetched the system-wide keystore from "
               + (_keystoreService != null ? "KeystoreService" : "KeystoreUtil")
               + ". The keystore is " + (ks != null ? "not " : "") + "null");
      }

      return ks;
   }

   /**
    * This is a convenience 'internal' method which determines wither to
    * call {@link #createHttpConfig(KeyStore, String, String)} with a system {@link KeyStore}
    * object (see {@link #getSystemKeyStore()}) or with
    * all its arguments passed-in from this method.
    *
    * <p>The point here is that if a caller has specified a
    * {@link KeyStore} object / certificate string representation with the
    * create-config methods, in fact it means that no system-wide {@link KeyStore}
    * object should be considered as an input to the creation of the
    * {@link HttpConfiguration} object.
    */
   private HttpConfiguration createHttpConfigInternal(@Nullable KeyStore keyStore,
                                                      @Nullable String certificate,
                                                      @Nullable String expectedCertificateThumbprint) {
      if (keyStore == null && certificate == null && expectedCertificateThumbprint == null) {
         keyStore = getSystemKeyStore();
      } else if (_logger.isDebugEnabled()){
         StringBuilder sb = new StringBuilder(200);
         sb.append("Will not use the system-wide keystore because the caller has provided ");
         boolean hasDisplayed = false;
         if (keyStore != null) {
            sb.append("a non-null keyStore");
            hasDisplayed = true;
         }
         if (certificate != null) {
            if (hasDisplayed) {
               sb.append(" and ");
            }
            sb.append("a non-null certificate");
            hasDisplayed = true;
         }
         if (expectedCertificateThumbprint != null) {
            if (hasDisplayed) {
               sb.append(" and ");
            }
            sb.append("a non-null thumbprint");
            hasDisplayed = true;
         }
         _logger.debug(sb.toString());
      }
      return createHttpConfig(keyStore, certificate, expectedCertificateThumbprint);
   }

   /**
    * Creates a {@link HttpConfiguration} object with the following properties:
    * <ul>
    *   <li>the object is initialized with the passed-in {@code keyStore} object
    *       if {@code keyStore} is not null.
    *   </li>
    *   <li>
    *      Its parent {@link SharedHttpConfigPool} object does
    *      not 'know' about this {@link HttpConfiguration} object.
    *   </li>
    * </ul>
    * @param certificateStringRepresentationAsDerBase64String - in a Base64 String
    * in the DER format. Used to build a trust store only if {@code keyStore}
    * is null.
    * @param expectedCertificateThumbprint - a SHA-1 thumbprint of a certificate.
    * If null or whitespace, no thumbprint verifier is set.
    */
   protected HttpConfiguration createHttpConfig(
                                        @Nullable KeyStore keyStore,
                                        @Nullable String certificateStringRepresentationAsDerBase64String,
                                        @Nullable String expectedCertificateThumbprint) {
      if (_logger.isTraceEnabled()) {
         _logger.trace("Creating a new HttpConfiguration:\n" +
                       ExceptionUtil.getCurrentStackTrace());
      } else {
         _logger.debug("Creating a new HttpConfiguration");
      }

      HttpConfiguration newHttpConfig = new HttpConfigurationImpl();
      newHttpConfig.setMaxConnections(_maxConnections);
      newHttpConfig.setDefaultMaxConnectionsPerRoute(_maxConnections);
      newHttpConfig.setTimeoutMs(_timeoutInMillis);
      newHttpConfig.setKeepAlivePeriod(_keepAlivePeriodMillis);

      if (keyStore == null && !StringUtil.isNullOrWhitespace(certificateStringRepresentationAsDerBase64String)) {
         try {
            X509Certificate x509Cert =
                  (X509Certificate)CertificateUtil.generateCertificate(certificateStringRepresentationAsDerBase64String);

            _logger.debug("No keystore available. Creating a custom keystore");
            keyStore = KeyStore.getInstance("JKS");
            keyStore.load(null);
            KeyStore.TrustedCertificateEntry trustedCertificateEntry =
                  new KeyStore.TrustedCertificateEntry(x509Cert);
            keyStore.setEntry(DEFAULT_ALIAS, trustedCertificateEntry, null);
         } catch (Exception exp) {
            _logger.warn("Error when creating IS certificate keystore.", exp);
            throw new IllegalArgumentException("Invalid certificate", exp);
         }
      }

      if (keyStore != null) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Setting KeyStore: " + KeystoreUtil.getInfoAboutKeyStore(keyStore));
         }
         newHttpConfig.setTrustStore(keyStore);
      }

      ThumbprintVerifier thumbprintVerifier;
      if (!StringUtil.isNullOrWhitespace(expectedCertificateThumbprint)) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Setting a thumbprint verifier for thumbprint: " + expectedCertificateThumbprint);
         }
         thumbprintVerifier =
               ThumbprintVerifier.Factory.createAllowKnownThumbprintVerifier(
                     new String[] { expectedCertificateThumbprint });
      } else {
         _logger.debug("Setting no thumbprint verifier");
         thumbprintVerifier = null;
      }
      newHttpConfig.setThumbprintVerifier(thumbprintVerifier);
      return newHttpConfig;
   }

   /**
    * Analog to calling {@link #releaseHttpConfig(String, boolean)} with false
    * as the second argument.
    */
   public void releaseHttpConfig(String identifier) {
      releaseHttpConfig(identifier, false);
   }

   /**
    *
    * @param identifier - a {@link String}, which specifies a connection
    * target uniquely (e.g. a URL)
    * @param forceEvenIfInUse - if true it means that further invocations
    * of the obtaining methods
    * ({@link #getHttpConfig(String, KeyStore, String)} etc.) should return
    * brand new {@link HttpConfiguration} objects.
    *
    * @throws IllegalArgumentException if {@code identifier} is null or whitespace.
    */
   public void releaseHttpConfig(String identifier, boolean forceEvenIfInUse) {
      if (StringUtil.isNullOrWhitespace(identifier)) {
         throw new IllegalArgumentException("identifier is null or whitespace");
      }

      _lock.writeLock().lock();
      try {
         SharedHttpConfig sharedHttpConfig =
                                  _httpConfigDataByUrl.get(identifier);
         if (sharedHttpConfig == null) {
            // Consider it a no-op
            return;
         }

         int activeSessions = sharedHttpConfig.decrementAndGetActiveSessionCount();

         if (forceEvenIfInUse || activeSessions == 0) {
            _httpConfigDataByUrl.remove(identifier);
         }
      } finally {
         _lock.writeLock().unlock();
      }
   }

   /**
    * @return a builder of a pool
    */
   public static Builder builder() {
      return new Builder();
   }

   /**
    * Builds a pool; the connection time-out, the connections per route, the enabled protocols and
    * the user agent, when given, are set on each HTTP configuration the pool creates.
    */
   public static class Builder {
      protected KeystoreService _keystoreService;
      protected int _maxConnections = 20;
      protected int _maxConnectionsPerRoute;
      protected int _timeoutInMillis = 30 * 60 * 1000;
      protected int _connectionTimeoutInMillis;
      protected int _keepAlivePeriodMillis = DEFAULT_KEEP_ALIVE_PERIOD;
      protected String[] _enabledProtocols;
      protected String _userAgent;
      protected SSLConfigurationProvider _sslConfigurationProvider;

      public Builder keyStoreService(KeystoreService keystoreService) {
         _keystoreService = keystoreService;
         return this;
      }

      public Builder maxConnections(int maxConnections) {
         _maxConnections = maxConnections;
         return this;
      }

      public Builder maxConnectionsPerRoute(int maxConnectionsPerRoute) {
         _maxConnectionsPerRoute = maxConnectionsPerRoute;
         return this;
      }

      public Builder timeoutInMillis(int timeoutInMillis) {
         _timeoutInMillis = timeoutInMillis;
         return this;
      }

      public Builder connectionTimeoutInMillis(int connectionTimeoutInMillis) {
         _connectionTimeoutInMillis = connectionTimeoutInMillis;
         return this;
      }

      public Builder keepAlivePeriodMillis(int keepAlivePeriodMillis) {
         _keepAlivePeriodMillis = keepAlivePeriodMillis;
         return this;
      }

      /**
       * @param protocols a comma-separated list of the TLS protocols the connections may use
       */
      public Builder enabledProtocols(String protocols) {
         return enabledProtocols(protocols.trim().split("\\s*,\\s*"));
      }

      public Builder enabledProtocols(String[] protocols) {
         _enabledProtocols = protocols;
         return this;
      }

      public Builder userAgent(String userAgent) {
         _userAgent = userAgent;
         return this;
      }

      /**
       * Gives the protocols of connections made while no protocols are set on the builder.
       */
      public Builder sslConfigurationProvider(SSLConfigurationProvider sslConfigurationProvider) {
         _sslConfigurationProvider = sslConfigurationProvider;
         return this;
      }

      public SharedHttpConfigPool build() {
         final int maxConnectionsPerRoute = _maxConnectionsPerRoute;
         final int connectionTimeoutInMillis = _connectionTimeoutInMillis;
         final String[] enabledProtocols = _enabledProtocols;
         final String userAgent = _userAgent;
         final SSLConfigurationProvider sslConfigurationProvider = _sslConfigurationProvider;
         return new SharedHttpConfigPool(_keystoreService, _maxConnections, _timeoutInMillis,
               _keepAlivePeriodMillis) {
            @Override
            protected HttpConfiguration createHttpConfig(KeyStore keyStore, String certificate,
                  String expectedCertificateThumbprint) {
               HttpConfiguration config = applyTo(super.createHttpConfig(keyStore, certificate,
                     expectedCertificateThumbprint), maxConnectionsPerRoute,
                     connectionTimeoutInMillis);
               String[] protocols = enabledProtocols != null || sslConfigurationProvider == null
                     ? enabledProtocols : sslConfigurationProvider.getEnabledProtocols();
               if (protocols != null) {
                  config.setEnabledProtocols(protocols);
               }
               if (userAgent != null) {
                  config.setUserAgent(userAgent);
               }
               return config;
            }
         };
      }
   }

   /**
    * Sets the connections per route and the connection time-out, those that are positive.
    */
   protected static HttpConfiguration applyTo(HttpConfiguration config, int maxConnectionsPerRoute,
         int connectionTimeoutInMillis) {
      if (maxConnectionsPerRoute > 0) {
         config.setDefaultMaxConnectionsPerRoute(maxConnectionsPerRoute);
      }
      if (connectionTimeoutInMillis > 0) {
         config.setConnectTimeoutMs(connectionTimeoutInMillis);
      }
      return config;
   }

   /**
    * A holder for a {@link HttpConfiguration} object and some more data related to
    * it.
    */
   protected static class SharedHttpConfig {
      private final HttpConfiguration    _httpConfig;

      // Keeps track of how many sessions currently use this
      // HttpConfig object. It is needed in order to properly handle
      // removal of a SharedHttp, so that we can avoid removing a value
      // which is still in use.
      @GuardedBy("SharedHttpConfigPool._lock")
      private int                        _activeSessionCount;

      public SharedHttpConfig(@Nonnull HttpConfiguration httpConfig) {
         Validate.notNull(httpConfig, "httpConfig is null");
         _httpConfig = httpConfig;
         _activeSessionCount = 0;
      }

      public HttpConfiguration getHttpConfiguration() {
         return _httpConfig;
      }

      public int incrementAndGetActiveSessionCount() {
         _activeSessionCount++;
         return _activeSessionCount;
      }

      public int decrementAndGetActiveSessionCount() {
         _activeSessionCount--;
         return _activeSessionCount;
      }

      /**
       * Copies values of some fields from {@code anotherSharedHttpConfig}
       * into {@code this} object.
       */
      public void setTheSameActiveSessionCountAs(@Nonnull SharedHttpConfig anotherSharedHttpConfig) {
         _activeSessionCount = anotherSharedHttpConfig._activeSessionCount;
      }
   }
}
