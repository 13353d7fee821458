package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.FactoryBean;

/**
 * A {@link FactoryBean} of a pool with pre-configured http connections. The pool supports
 * connections to multiple endpoints running with different ssl configurations (e.g. with
 * different enabled protocols, user-provided key stores etc.).
 * 
 *<p>This factory bean should be used mainly to <strong>configure</strong> an instance of {@link SharedHttpConfigPool}
 * as a bean in spring context.
 * The factory bean handles the spring specific boilerplate code required to initialize a bean (e.g. invoking the
 * corresponding methods on a builder).
 */
public class SharedHttpConfigPoolFactoryBean implements FactoryBean<SharedHttpConfigPool> {

   @Nullable
   protected KeystoreService _keystoreService;

   /**
    * Null means not configured; the setters below never store a value under 1 here.
    */
   @Nullable
   protected Integer _maxConnections;

   @Nullable
   protected Integer _maxConnectionsPerRoute;

   @Nullable
   protected Integer _connectionTimeoutInMillis;

   @Nullable
   protected Integer _timeoutInMillis;

   @Nullable
   protected Integer _keepAlivePeriodMillis;

   @Nullable
   protected String _commaSeparatedEnabledProtocols;

   @Nullable
   protected String _userAgent;

   @Nullable
   protected String[] _enabledProtocols;

   @Nullable
   protected SSLConfigurationProvider _sslConfigurationProvider;

   /**
    * Builds a new pool on every call; Spring caches the result because isSingleton returns true.
    */
   @Override
   public SharedHttpConfigPool getObject() throws Exception {
      final SharedHttpConfigPool.Builder httpConfigPoolBuilder = new SharedHttpConfigPool.Builder();
      populateBuilderFields(httpConfigPoolBuilder);
      return httpConfigPoolBuilder.build();
   }

   /**
    * Populates (fields of) a {@linkplain SharedHttpConfigPool.Builder builder} using instance fields
    */
   protected void populateBuilderFields(SharedHttpConfigPool.Builder builder){
      // The key store service is passed even when null; every other field is passed only when set,
      // so unset ones leave the builder's own value in place.
      builder.keyStoreService(_keystoreService);
      if(_maxConnections != null) {
         builder.maxConnections(_maxConnections);
      }
      if(_maxConnectionsPerRoute != null) {
         builder.maxConnectionsPerRoute(_maxConnectionsPerRoute);
      }
      if(_connectionTimeoutInMillis != null) {
         builder.connectionTimeoutInMillis(_connectionTimeoutInMillis);
      }
      if(_timeoutInMillis != null) {
         builder.timeoutInMillis(_timeoutInMillis);
      }
      if(_keepAlivePeriodMillis != null) {
         builder.keepAlivePeriodMillis(_keepAlivePeriodMillis);
      }
      if(_commaSeparatedEnabledProtocols != null) {
         builder.enabledProtocols(_commaSeparatedEnabledProtocols);
      }
      if(_userAgent != null) {
         builder.userAgent(_userAgent);
      }
      // When both protocol forms are set, both are passed to the builder, the array form after the
      // comma-separated one.
      if(_enabledProtocols != null) {
         builder.enabledProtocols(_enabledProtocols);
      }
      if(_sslConfigurationProvider != null) {
         builder.sslConfigurationProvider(_sslConfigurationProvider);
      }
   }

   @Override
   public Class<?> getObjectType() {
      return SharedHttpConfigPool.class;
   }

   @Override
   public boolean isSingleton() {
      return true;
   }

   /**
    * Sets the key store service used for custom private key stores.
    */
   public void setKeyStoreService(
      @Nullable final KeystoreService keystoreService
   ) {
      this._keystoreService = keystoreService;
   }

   /**
    * Sets the maximal number of connections in the pool
    *
    * @param maxConnections the number of connections, not negative or 0
    */
   public void setMaxConnections(final Integer maxConnections) {
      // Null is ignored and keeps any earlier value; a value below 1 throws
      // IllegalArgumentException with the value appended, e.g. 0 gives "...at least 1 connection:
      // 0".
      if(maxConnections == null) {
         return;
      }
      Validate.isTrue(
         maxConnections >= 1,
         "The connection pool must have at least 1 connection: ",
         maxConnections
      );
      _maxConnections = maxConnections;
   }

   /**
    * Sets the maximum number of connections for each route that the pool will make.
    *
    * @param maxConnectionsPerRoute the number of connections, not negative or 0
    */
   public void setMaxConnectionsPerRoute(final Integer maxConnectionsPerRoute) {
      // Same rule as setMaxConnections: null keeps the earlier value, and 0 or a negative value
      // throws.
      if(maxConnectionsPerRoute == null) {
         return;
      }
      Validate.isTrue(
         maxConnectionsPerRoute >= 1,
         "The connection pool must have at least 1 connection per route: ",
         maxConnectionsPerRoute
      );
      _maxConnectionsPerRoute = maxConnectionsPerRoute;
   }

   /**
    * Sets the timeout when establishing the connection
    *
    * @param timeoutInMillis the time in milliseconds to use for filling the
    * {@code timeout} parameter when establishing the connection.
    */
   public void setConnectionTimeoutInMillis(final Integer timeoutInMillis) {
      // Null keeps the earlier value; 0 or a negative value throws IllegalArgumentException.
      if(timeoutInMillis == null) {
         return;
      }
      Validate.isTrue(
         timeoutInMillis >= 1,
         "The connection timeout must be at least 1 millisecond: ",
         timeoutInMillis
      );
      _connectionTimeoutInMillis = timeoutInMillis;
   }

   /**
    * Sets the default socket timeout when the connection is established
    *
    * @param timeoutInMillis the time in milliseconds to use for socket timeout
    */
   public void setTimeoutInMillis(final Integer timeoutInMillis) {
      // Null keeps the earlier value; 0 or a negative value throws IllegalArgumentException.
      if(timeoutInMillis == null) {
         return;
      }
      Validate.isTrue(
         timeoutInMillis >= 1,
         "The timeout must be at least 1 millisecond: ",
         timeoutInMillis
      );
      _timeoutInMillis = timeoutInMillis;
   }

   /**
    * @param keepAlivePeriodMillis  the time in milliseconds to use for idle connections keep-alive
    */
   public void setKeepAlivePeriodMillis(final Integer keepAlivePeriodMillis) {
      // Unlike the validated setters, null here clears an earlier value, so nothing is passed to
      // the builder; other values are stored without a range check.
      _keepAlivePeriodMillis = keepAlivePeriodMillis;
   }

   /**
    * sets the {@code user-agent} to use for requests made with this instance
    *
    * @param userAgent the user-agent to use
    */
   public void setUserAgent(final String userAgent) {
      _userAgent = userAgent;
   }

   /**
    * Sets the ssl protocols that endpoints may use when supporting an https connection.
    *
    * @param protocols a <strong>comma separated</strong> list of supported protocols (e.g. TLSv1.0,
    * TLSv1.1).
    */
   public void setEnabledProtocols(final String protocols) {
      // Stored apart from the array form; setting one never clears the other.
      _commaSeparatedEnabledProtocols = protocols;
   }

   /**
    * Sets the ssl protocols that endpoints may use when supporting an https connection.
    *
    * @param protocols the supported protocols.
    */
   public void setEnabledProtocols(final String[] protocols) {
      _enabledProtocols = protocols;
   }


   /**
    * Configures the http client to obtain the initial ssl configuration from a provider.
    */
   public void setSslConfigurationProvider(final SSLConfigurationProvider sslConfigurationProvider) {
      this._sslConfigurationProvider = sslConfigurationProvider;
   }

}
