package com.vmware.vise.vim.security.sso.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.sso.admin.ConfigurationManagementService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.exception.SsoServiceRuntimeException;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A cached Sso Configuration implementation which first checks to see if the clock tolerance value can be found
 * in configuration service. If not found it cached the value retrieved directly from SSO after trying to establish
 * the connection with the SSO Server. If it there is an error trying to retrive the clock tolerance value this 
 * implementation provides a default value for the clock tolerance. By making use of separate instances of this
 * implementation one can have fallovers 
 * if direct connection with the SSO Server fails, use as an example in such case a ConstantSsoConfiguration impl,
 * and if the direct connection fails fall over to a constant value implementation. A Clock Drift may be provided
 * as well that will be used as the last fallover if all else fails
 */
public class LazyRetrievalSsoConfigurationProviderImpl implements
      SsoConfigurationProvider {

   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup()
         .lookupClass());

   /**
    * Read as a long. A missing or negative value counts as absent, and SSO is asked instead.
    */
   @VisibleForTesting
   static final String PROPERTY_NAME_SSO_CLOCK_TOLERANCE = "sso.clockTolerance";

   private final ConfigurationService       _configurationService;
   private final SsoLocator                 _ssoLocator;
   private final HttpConfigurationProvider  _httpConfigProvider;

   /**
    * Guards the first load so only one thread at a time queries the configuration service or SSO.
    */
   private final Lock                       _lock = new ReentrantLock();

   /**
    * Volatile so the unlocked read in getConfiguration sees a value stored by another thread. Null
    * means not loaded yet, and refresh sets it back to null.
    */
   private volatile Long                    _clockToleranceInSeconds;

   /** If the configuration service doesn't contain the property value, the corresponding Sso 
    * service is contacted for the property value. If this fails, a default value will be taken
    */
   private final long                       _defaultClockToleranceInSeconds;

   /**
    * Creates an instance of this class.
    *
    * @param configurationService a configuration service from which we will attempt to read the configuration value. If the latter is not found, we will attempt to query the SSO service to obtain it. Cannot be null.
    * @param ssoLocator used to get the SSO server address(es)
    * to try to fetch the configuration from. Cannot be null.
    * @param httpConfigProvider provider of SSL properties to access the SSO server. Cannot be
    * null.
    */
   public LazyRetrievalSsoConfigurationProviderImpl(@Nonnull final ConfigurationService configurationService, @Nonnull final SsoLocator ssoLocator, @Nonnull final HttpConfigurationProvider httpConfigProvider) {
      // -1 means no default: if both sources fail, getClockToleranceInSeconds throws instead of
      // falling back.
      this(configurationService, ssoLocator, httpConfigProvider, -1);
   }

   /**
    * Creates an instance of this class.
    *
    * @param configurationService a configuration service from which we will attempt to read the configuration value. If the latter is not found, we will attempt to query the SSO service to obtain it. If this does not work, fall over to using a default value. Cannot be null.
    * @param ssoLocator used to get the SSO server address(es)
    * to try to fetch the configuration from. Cannot be null.
    * @param httpConfigProvider provider of SSL properties to access the SSO server. Cannot be null
    * @param defaultClockToleranceInSeconds default clock drift tolerance in seconds that will 
    * be used when the value is not available in the configuration service nor SSO Server.
    * Only used if not negative.
    */
   public LazyRetrievalSsoConfigurationProviderImpl(@Nonnull final ConfigurationService configurationService, @Nonnull final SsoLocator ssoLocator, @Nonnull final HttpConfigurationProvider httpConfigProvider, long defaultClockToleranceInSeconds) {

      Validate.notNull(configurationService);
      Validate.notNull(ssoLocator);
      Validate.notNull(httpConfigProvider);

      this._configurationService = configurationService;
      this._ssoLocator = ssoLocator;
      this._httpConfigProvider = httpConfigProvider;
      this._defaultClockToleranceInSeconds = defaultClockToleranceInSeconds;
      this._clockToleranceInSeconds = null;
   }

   /**
    * Retrieves the SSO clock tolerance, either from the cache, from the configuration service
    * or from SSO server using the SSO admin service. The retrieved value will be cached.
    *
    * @return the SSO clock drift.
    *
    * @throws SsoServiceRuntimeException on failure
    */
   private @Nonnull Long getConfiguration() {

      // Fast path: once a value is cached, no lock is taken.
      final Long cachedConfig = _clockToleranceInSeconds;
      if (cachedConfig != null) {
         // already cached
         return cachedConfig;
      }

      _lock.lock();
      try {
         // check again under the lock
         final Long configUnderLock = _clockToleranceInSeconds;
         if (configUnderLock != null) {
            return configUnderLock;
         }

         // -1 stands for a missing property. Any negative value, configured or defaulted, falls
         // through to SSO.
         Long configuration = PropertyUtil
               .getLongProperty(_configurationService,
                     PROPERTY_NAME_SSO_CLOCK_TOLERANCE, -1L);
         // no such value set in the configuration service. Get it from SSO Server
         if (configuration < 0) {
            configuration = fetchConfigurationFromSsoConfigMgmtService();
         } else {
            _logger
                  .info("Retrieved the clock tolerance from the configuration service: "
                        + configuration + " seconds");
         }
         // Cached only once a value is obtained. Zero is cached like any other value.
         _clockToleranceInSeconds = configuration;
         return configuration;
      } catch (final Exception e) {
         // fallover to sensible default if default pr. already provided
         if (_defaultClockToleranceInSeconds >= 0) {
            _logger
                  .error("Failed to determine the SSO clock tolerance. Will use the default: "
                        + _defaultClockToleranceInSeconds + " seconds");
            final Long defaultConfiguration = _defaultClockToleranceInSeconds;
            _clockToleranceInSeconds = defaultConfiguration;
            return defaultConfiguration;
         } else {
            // Without a default nothing is cached, so the next call tries both sources again.
            throw new SsoServiceRuntimeException(
                  "Failed to determine the SSO clock tolerance.", e);
         }
      } finally {
         // Released in finally so a failed fetch never leaves other callers blocked.
         _lock.unlock();
      }
   }

   /**
    * Fetch the configuration from the SsoConfigManagementService
    *
    * @return the long clock drift tolerance value in seconds
    * @throws Exception in case an error during retrieval
    */
   private long fetchConfigurationFromSsoConfigMgmtService() throws Exception {
      Client client = null;
      try {
         // Resolving the server may itself throw. getConfiguration catches that like any other
         // failure.
         final SsoServerInfo serverInfo = _ssoLocator.getSsoServerInfo();
         client = SsoUtilInternal.createSsoAdminClient(serverInfo,
               _httpConfigProvider);
         final ManagedObjectReference ssoConfigMgmtService = SsoUtilInternal
               .getSsoAdminServiceContent(client)
               .getConfigurationManagementService();
         final ConfigurationManagementService configManagementSvcStub = VmomiClientHelper
               .createStub(client, ConfigurationManagementService.class,
                     ssoConfigMgmtService, SsoAdminServiceImpl.class.getClassLoader());
         // SSO reports milliseconds, and toSeconds truncates: 1500 ms gives 1 second, 999 ms gives
         // 0.
         final long clockTolInMillis = configManagementSvcStub
               .getClockTolerance();
         final long clockTolInSeconds = TimeUnit.MILLISECONDS
               .toSeconds(clockTolInMillis);
         _logger.info("Retrieved the clock tolerance from SSO: "
               + clockTolInSeconds + " seconds");
         return clockTolInSeconds;
      } finally {
         // The client is shut down whether or not the fetch succeeded. A shutdown failure is only
         // logged so it does not replace the result or the original exception.
         if (client != null) {
            try {
               client.shutdown();
            } catch (final Exception e) {
               _logger
                     .error("Failed to shut down the Client used to retrieve"
                           + "the SSO configuration from the SSO server.", e);
            }
         }
      }
   }

   @Override
   public long getClockToleranceInSeconds() {
      return getConfiguration();
   }

   @Override
   public void refresh() {
      // Clears the cache without taking the lock. The next read reloads from the configuration
      // service or SSO.
      _clockToleranceInSeconds = null;
   }
}
