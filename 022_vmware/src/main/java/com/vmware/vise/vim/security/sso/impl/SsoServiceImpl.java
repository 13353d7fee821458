package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.sso.client.GssNegotiationClient;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Standard implementation of SsoService.
 */
public class SsoServiceImpl implements SsoService {

   /**
    * Written only by the refresher task and read without locking in getSts and shutdown. The
    * holder is replaced only when the SSO server info changes, so whether its config is the same
    * object tells callers whether anything changed.
    */
   private volatile STSConfigHolder _stsConfigHolder;
   /**
    * Holds the refresh that is currently running, or null when none is. It is set by
    * compareAndSet, so within one instance at most one thread runs a refresh at a time and the
    * others wait on the same Future.
    */
   private final AtomicReference<Future<STSConfigHolder>> _stsConfigHolderRefresherTaskRef =
         new AtomicReference<Future<STSConfigHolder>>(null);
   private final SsoLocator _ssoLocator;
   private boolean _useHokToken = false;
   private final SsoSolutionUser _ngcSolutionUser;
   private final KeystoreService _ksService;
   @Nullable
   private final HttpConfigurationProvider _httpConfigProvider;
   @Nullable
   private final SsoConfigurationProvider _ssoConfigProvider;

   private KeyPair _hokKeyPair;
   private X509Certificate _hokCertificate;

   private static final Log _logger = LogFactory.getLog(SsoServiceImpl.class);
   /**
    * getStsConfig logs a warning when a refresh, or the wait for one, takes longer than this.
    */
   private static final long TASK_COMPLETION_THRESHOLD_NANOS = TimeUnit.SECONDS.toNanos(2);
   /**
    * getSts and createStsObjectPool log a warning when entering the monitor takes longer than
    * this.
    */
   private static final long LOCK_ACQUISITION_THRESHOLD_NANOS = TimeUnit.SECONDS.toNanos(1);

   private StsPoolableObjectFactory _stsFactory = null;
   /**
    * Volatile because returnSts reads it without the monitor. It is replaced only inside
    * synchronized code.
    */
   private volatile GenericObjectPool _stsPool = null;
   /**
    * The pool blocks when exhausted, so at most 20 STS instances are lent out and a 21st borrower
    * waits for a return. Every borrow must therefore be paired with returnSts.
    */
   private static final int MAX_STS_POOL_SIZE = 20;

   /**
    * Constructor of {@link SsoServiceImpl}
    *
    * @param ssoLocator
    *           the SSO locator used to find the SSO server.
    * @param useHokToken
    *           whether to use HoK token.
    * @param ngcSolutionUser
    *           the solution user info for NGC VC. Only necessary when using HoK token.
    * @param ksService
    *           the keystore service from which the private keys and certificates for
    *           communication can be obtained.
    * @deprecated Please use {@link #SsoServiceImpl(SsoLocator, boolean, SsoSolutionUser,
    *    KeystoreService, SsoConfigurationProvider, HttpConfigurationProvider)}
    * Constructs the SsoService with given parameters. The HoK certificate is
    * either created, or taken from the solution user.
    */
   @Deprecated
   public SsoServiceImpl(SsoLocator ssoLocator, boolean useHokToken,
         SsoSolutionUser ngcSolutionUser, KeystoreService ksService) {
      // Passing a null SsoConfigurationProvider makes the refresher task use the
      // createStsConfiguration overload that takes no providers.
      this(false, ssoLocator, useHokToken, ngcSolutionUser, ksService, null,
         SsoUtil.getLegacyHttpConfigPool());
   }

   /**
    * Constructor of {@link SsoServiceImpl}
    *
    * @param ssoLocator
    *           the SSO locator used to find the SSO server.
    * @param useHokToken
    *           whether to use HoK token.
    * @param ngcSolutionUser
    *           the solution user info for NGC VC. Only necessary when using HoK token.
    * @param ksService
    *           the keystore service from which the private keys and certificates for
    *           communication can be obtained.
    * @param ssoConfigProvider
    *           - the SSO config - provides the STS service URL and other relevant
    *             configuration.
    * @param httpConfigProvider
    *           - configuration holder of common HTTP related settings.
    */
   public SsoServiceImpl(@Nonnull SsoLocator ssoLocator, boolean useHokToken,
      @Nullable SsoSolutionUser ngcSolutionUser, @Nonnull KeystoreService ksService,
      @Nonnull SsoConfigurationProvider ssoConfigProvider,
      @Nonnull HttpConfigurationProvider httpConfigProvider) {

      // The leading true only selects the private constructor; its value is never read.
      this(true,
         ValidationUtil.notNull(ssoLocator, "ssoLocator is null"),
         useHokToken, ngcSolutionUser,
         ValidationUtil.notNull(ksService, "ksService is null"),
         ValidationUtil.notNull(ssoConfigProvider, "ssoConfigurationProvider is null"),
         ValidationUtil.notNull(httpConfigProvider, "httpConfigurationProvider is null"));
   }

   /**
    * Helper constructor delegate.
    *
    * @param c
    *           - dummy,just to differentiate between the two constructors.
    * @param ssoLocator
    *           the SSO locator used to find the SSO server.
    * @param useHokToken
    *           whether to use HoK token.
    * @param ngcSolutionUser
    *           the solution user info for NGC VC. Only necessary when using HoK token.
    * @param ksService
    *           the keystore service from which the private keys and certificates for
    *           communication can be obtained.
    * @param ssoConfigProvider
    *           - the SSO config - provides the STS service URL and other relevant
    *             configuration.
    * @param httpConfigProvider
    *           - configuration holder of common HTTP related settings.
    */
   private SsoServiceImpl(boolean c, SsoLocator ssoLocator, boolean useHokToken,
         SsoSolutionUser ngcSolutionUser, KeystoreService ksService,
         @Nullable SsoConfigurationProvider ssoConfigProvider,
         @Nullable HttpConfigurationProvider httpConfigProvider) {
      this._ssoLocator = ssoLocator;
      this._useHokToken = useHokToken;
      this._ngcSolutionUser = ngcSolutionUser;
      this._ksService = ksService;
      this._ssoConfigProvider = ssoConfigProvider;
      this._httpConfigProvider = httpConfigProvider;
      initialize();
   }

   /**
    * This methods initializes the state of this {@link SsoService}.
    */
   private void initialize() {
      //No HoK key pair was supplied and we need to create one.
      if (this._useHokToken
         && (this._ngcSolutionUser == null || this._ngcSolutionUser.getCertificate() == null
               || this._ngcSolutionUser.getPrivateKey() == null)) {
         // A key pair is generated only when HoK is on and the solution user lacks a certificate
         // or a private key. The HoK getters still prefer whichever of the two the solution user
         // does supply.
         initHokCertificate();
      }
   }

   /**
    * Generates the HoK key pair and certificate. A failure to create the
    * certificate is only logged.
    */
   private void initHokCertificate() {
      this._hokKeyPair = SsoUtilInternal.createHokKeyPair();
      try {
         // If this fails, _hokCertificate stays null, and getHokCertificate returns null unless
         // the solution user has its own certificate.
         this._hokCertificate = SsoUtilInternal.createHokCertificate(this._hokKeyPair);
      } catch (Exception e) {
         _logger.error("Error when generating hok certificate.", e);
      }
   }

   /**
    * Get a STS instance from the pool. The pool is recreated when the STS config
    * has changed.
    *
    * @return a STS instance along with its STS config.
    * @throws Exception
    */
   private Pair<SecurityTokenService, SecurityTokenServiceConfig> getSts() throws Exception {
      // first get the current cached config
      STSConfigHolder sc = this._stsConfigHolder;
      // Read before the refresh so that getSts can tell whether this refresh replaced the holder.
      SecurityTokenServiceConfig currentConfig = (sc != null) ? sc.getSTSConfig() : null;

      // this may go through the network to refresh the config.
      SecurityTokenServiceConfig config = getStsConfig();

      long startNanos = System.nanoTime();
      synchronized (this) {
         long acquisitionTimeNanos = System.nanoTime() - startNanos;
         if (acquisitionTimeNanos > LOCK_ACQUISITION_THRESHOLD_NANOS) {
             _logger.warn("Acquisition of lock in getSts() took too long: "
                   + TimeUnit.NANOSECONDS.toMillis(acquisitionTimeNanos) + " ms");
         }
         // The configs are compared by reference. The refresher keeps the same config object while
         // the server info is unchanged, so a different object means new server info, and the pool
         // is rebuilt from the new config.
         boolean createPool = isStsObjectPoolCreationRequired(currentConfig, config);
         if (createPool) {
            // The pool must be set to null first, because createStsObjectPool builds nothing while
            // a pool exists.
            clearStsPool();
            createStsObjectPool(config);
         }
         // This blocks while all 20 instances are lent out. The monitor is held during that wait,
         // so other getSts callers queue on the lock and may trip the 1 s warning.
         SecurityTokenService origSTS = (SecurityTokenService) this._stsPool.borrowObject();
         return new Pair<SecurityTokenService, SecurityTokenServiceConfig>(origSTS, config);
      }

   }

   /**
    * Forcefully destroy the pooled STS objects
    */
   private synchronized void clearStsPool() {
      if (null == _stsPool) {
         return;
      }

      try {
         // A failed close is ignored, and the pool is dropped either way.
         this._stsPool.close();
      } catch (Exception ex) {
         // don't care
      }
      this._stsPool = null;
   }

   private boolean isStsObjectPoolCreationRequired(
      SecurityTokenServiceConfig currConfig, SecurityTokenServiceConfig newConfig)
         throws Exception
   {
      if (this._stsPool == null) {
         return true;

      } else if (currConfig != newConfig) {
         return true;
      }

      return false;

   }

   /**
    * Called from finally blocks. sts is null when borrowing never succeeded, and nothing is
    * returned when no pool exists.
    */
   private void returnSts(SecurityTokenService sts) {
      if (this._stsPool == null || sts == null) {
         return;
      }
      try {
         this._stsPool.returnObject(sts);
      } catch (Exception e) {
         _logger.error("Error when returning STS instance back to the pool.", e);
      }
   }

   /**
    * Get the SecurityTokenServiceConfig instance, this will go through the network
    * if the there is no proper instance available. A task for refreshing the STS
    * config is run here unless one is already running.
    *
    * @return the SecurityTokenServiceConfig instance.
    * @throws Exception
    */
   private SecurityTokenServiceConfig getStsConfig() throws Exception {
      // set up the refresher task, or wait for an existing one
      FutureTask<STSConfigHolder> toRun = null;
      Future<STSConfigHolder> task;
      boolean ranTaskInThisThread;
      long startNanos;
      // The loop either joins the refresh already running or installs its own. A failed
      // compareAndSet means another thread installed a task first, so the loop reads it again.
      do {
         task = this._stsConfigHolderRefresherTaskRef.get();
         if (task != null) {
            if (_logger.isDebugEnabled()) {
               _logger.debug("An STS config refresher task already exists. ("
                     + task + ") Will wait for its result.");
            }
            startNanos = System.nanoTime();
            ranTaskInThisThread = false;
            break;
         }

         // A fresh task is made for each call when none is running, and finished results are not
         // kept here. Reuse comes from the task itself keeping the holder when the server info is
         // unchanged.
         toRun = new FutureTask<STSConfigHolder>(new STSConfigRefresherTask());
         if (this._stsConfigHolderRefresherTaskRef.compareAndSet(null, toRun)) {
            try {
               if (_logger.isDebugEnabled()) {
                  _logger.debug("Will run an STS config refresher task in the current thread: "
                        + toRun);
               }
               task = toRun;
               ranTaskInThisThread = true;
               startNanos = System.nanoTime();
               toRun.run();
            } finally {
               // The slot is cleared only if it still holds this task, and it is cleared on
               // failure as well. Later callers then start a new refresh instead of receiving this
               // finished one.
               this._stsConfigHolderRefresherTaskRef.compareAndSet(toRun, null);
            }
            break;
         }
         // Loop around: CAS failed, which means that there's an existing task
      } while (true);

      // Besides this thread, there can be multiple threads waiting for result at
      // the same time.
      // Whoever waits for the result gets it.
      Exception error = null;
      STSConfigHolder holder;
      try {
         // The thread that ran the task gets the result at once. Waiting threads give up after 2
         // minutes with a TimeoutException. A failure inside the task arrives wrapped in an
         // ExecutionException.
         holder = task.get(2, TimeUnit.MINUTES);
      } catch (Exception e) {
         error = e;
         throw e;
      } finally {
         // For a waiting thread this measures only the wait; for the running thread it measures
         // the whole refresh.
         long durationNanos = System.nanoTime() - startNanos;
         if (durationNanos > TASK_COMPLETION_THRESHOLD_NANOS) {
            _logger.warn("An STS config refresher task took too long: "
                  + TimeUnit.NANOSECONDS.toMillis(durationNanos)
                  + " ms;  ranTaskInThisThread=" + ranTaskInThisThread
                  + ", task=" + task);
         } else if (_logger.isDebugEnabled()) {
            if (error != null) {
               _logger.debug("STS config refresher task failed: " + error);
            } else {
               _logger.debug("STS config refresher task completed");
            }
         }
      }
      return holder.getSTSConfig();
   }

   private void createStsObjectPool(SecurityTokenServiceConfig config) throws Exception {
      long startNanos = System.nanoTime();
      synchronized (this) {
         long acquisitionTimeNanos = System.nanoTime() - startNanos;
         if (acquisitionTimeNanos > LOCK_ACQUISITION_THRESHOLD_NANOS) {
             _logger.warn("Acquisition of lock in createStsObjectPool() took too long: "
                   + TimeUnit.NANOSECONDS.toMillis(acquisitionTimeNanos) + " ms");
         }
         // The monitor is reentrant, so this also works when called from inside getSts.
         if (this._stsPool != null) {
            // already created by another thread
            return;
         }
         _logger.debug("createStsObjectPool(): start");
         this._stsFactory = new StsPoolableObjectFactory(config);
         GenericObjectPool.Config poolConfig = new GenericObjectPool.Config();
         poolConfig.maxActive = MAX_STS_POOL_SIZE;
         poolConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
         // Instances are validated by the factory when they come back, not when they are borrowed.
         poolConfig.testOnReturn = true;

         this._stsPool = new GenericObjectPool(this._stsFactory,poolConfig);
         _logger.debug("createStsObjectPool(): end");
      }
   }

   @Override
   public SsoServerInfo getServerInfo() throws Exception {
      return this._ssoLocator.getSsoServerInfo();
   }

   @Override
   public X509Certificate[] getStsCertificates() {
      try {
         SecurityTokenServiceConfig stsConfig = getStsConfig();
         // Failures are logged and give null instead of an exception.
         return stsConfig.getTrustedRootCertificates();
      } catch(Exception e) {
         _logger.error("Error when fetching sts root certificates ", e);
         return null;
      }
   }

   @Override
   public SamlToken acquireToken(String userName, String password, TokenSpec tokenSpec)
         throws SsoServiceException {
      SecurityTokenService origSTS = null;
      try {
         Pair<SecurityTokenService, SecurityTokenServiceConfig> out  = getSts();
         origSTS = out.first;

         return SsoUtilInternal.acquireToken(
               out.second, origSTS, userName, password, tokenSpec);
      } catch (Exception e) {
         // Every failure, including borrowing from the pool and refreshing the config, is reported
         // as SsoServiceException.
         throw new SsoServiceException(e);
      } finally {
         // The instance goes back to the pool even when the token call failed, so failures do not
         // drain the 20-instance pool.
         returnSts(origSTS);
      }
   }

   @Override
   public GssNegotiationClient obtainGssNegotiationClient(TokenSpec tokenSpec)
         throws SsoServiceException {
      SecurityTokenService origSTS = null;
      try {
          Pair<SecurityTokenService, SecurityTokenServiceConfig> out  = getSts();
          origSTS = out.first;

          return SsoUtilInternal.obtainGssNegotiationClient(out.second, origSTS, tokenSpec);
      } catch(Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(origSTS);
      }
   }

   @Override
   public SamlToken negotiateToken(GssNegotiationClient gssNegotiationClient,
         String challenge)
         throws SsoServiceException {
      try {
         return SsoUtilInternal.negotiateToken(gssNegotiationClient, challenge);
      } catch(Exception e) {
         throw new SsoServiceException(e);
      }
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken delegatable, TokenSpec tokenSpec) throws SsoServiceException {
      SecurityTokenService origSTS = null;
      try {
         _logger.debug("Getting STS pair");
         Pair<SecurityTokenService, SecurityTokenServiceConfig> out  = getSts();
         _logger.debug("Got STS pair");
         origSTS = out.first;

         return SsoUtilInternal.acquireTokenByToken(
            out.second, origSTS, delegatable, tokenSpec);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(origSTS);
      }
   }

   @Override
   public SamlToken buildToken(String tokenName) throws SsoServiceException {
      try {
         SecurityTokenServiceConfig stsConfig = getStsConfig();
         // Building a token needs only the config, so no STS instance is borrowed.
         return SsoUtilInternal.buildToken(stsConfig, tokenName);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      }
   }

   @Override
   public SamlToken renewToken(SamlToken token, long lifeSeconds) throws SsoServiceException {
      SecurityTokenService origSTS = null;
      try {
          Pair<SecurityTokenService, SecurityTokenServiceConfig> out  = getSts();
          origSTS = out.first;

          return SsoUtilInternal.renewToken(out.second, origSTS, token, lifeSeconds);
      } catch(Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(origSTS);
      }
   }

   @Override
   public boolean validateToken(SamlToken token) throws SsoServiceException {
      SecurityTokenService origSTS = null;
      try {
          Pair<SecurityTokenService, SecurityTokenServiceConfig> out  = getSts();
          origSTS = out.first;

          return SsoUtilInternal.validateToken(out.second, origSTS, token);
      } catch (Exception e) {
         throw new SsoServiceException(e);
      } finally {
         returnSts(origSTS);
      }
   }

   @Override
   public PrivateKey getHokPrivateKey() {
      if (!this._useHokToken) {
         return null;
      }
      if (this._ngcSolutionUser != null && this._ngcSolutionUser.getPrivateKey() != null) {
         return this._ngcSolutionUser.getPrivateKey();
      } else {
         return this._hokKeyPair.getPrivate();
      }
   }

   @Override
   public X509Certificate getHokCertificate() {
      if (!this._useHokToken) {
         return null;
      }
      if (this._ngcSolutionUser != null && this._ngcSolutionUser.getCertificate() != null) {
         return this._ngcSolutionUser.getCertificate();
      } else {
         return this._hokCertificate;
      }
   }

   @Override
   public boolean checkTokenLifetime(SamlToken token) throws InvalidTokenException {
      return SsoUtilInternal.checkTokenLifetime(token);
   }

   /**
    * Check if the certificate used to create Holder-of-Key token is valid.
    *
    * @throws CertificateNotYetValidException
    *            certificate not valid yet
    * @throws CertificateExpiredException
    *            certificate has expired
    */
   private void checkHokCertificateValidity()
         throws CertificateExpiredException, CertificateNotYetValidException {
      if (!this._useHokToken) {
         return;
      }
      X509Certificate toCheck = null;
      try {
         if (this._ngcSolutionUser != null
               && (toCheck = this._ngcSolutionUser.getCertificate()) != null) {
            // The solution user's certificate takes precedence, matching getHokCertificate.
            toCheck.checkValidity();
         } else {
            toCheck = this._hokCertificate;
            if (toCheck == null) {
               throw new IllegalStateException("No HoK certificate is available.");
            }
            toCheck.checkValidity();
         }
      } catch (CertificateExpiredException e) {
         // Only expiry is logged; CertificateNotYetValidException propagates without a log entry.
         _logger.info("The client certificate has expired at " + toCheck.getNotAfter());
         throw e;
      }
   }

   /**
    * Shuts down the executor service of the current STS config, if any.
    */
   public void shutdown() {
      STSConfigHolder holder = this._stsConfigHolder;
      SecurityTokenServiceConfig stsConfig = null;
      if (holder != null && (stsConfig = holder.getSTSConfig()) != null) {
         ExecutorService executorService = stsConfig.getExecutorService();
         if (executorService != null) {
            executorService.shutdown();
         }
      }
   }

   /**
    * A task for refreshing the STS config.
    */
   private class STSConfigRefresherTask implements Callable<STSConfigHolder> {

      /**
       * Run this task for getting the {@link SecurityTokenServiceConfig}. A new
       * config is only created when the SSO server info has changed.
       */
      @Override
      public STSConfigHolder call() throws Exception {
         // The counter is static and shared by every instance, while each instance's compareAndSet
         // only serializes its own refreshes. This warning can therefore also fire when two
         // instances refresh at the same time.
         int runningTasks = _numberOfRunningTasks.incrementAndGet();
         if (runningTasks > 1) {
            _logger.warn("Multiple STSConfigRefresherTask are running: " + runningTasks + "\n"
                  + ExceptionUtil.getCurrentStackTrace());
         }

         try {
            _logger.debug("Running an STSConfigRefresherTask");
            SsoServerInfo ssoServerInfo = _ssoLocator.getSsoServerInfo();

            _logger.debug("Fetched the ssoInfo");

            if (ssoServerInfo == null) {
               throw new NullPointerException("SsoServerInfo should be non-null.");
            }

            STSConfigHolder holder = _stsConfigHolder;
            // Server info is compared with equals. When it is unchanged, the existing holder and
            // config object are reused, and getSts keeps its pool.
            if (holder == null || !ssoServerInfo.equals(holder.getServerInfo())) {
               _logger.debug("Creating a new STSConfigHolder");

               SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig = null;
               if (_useHokToken) {
                  hokConfig = new SecurityTokenServiceConfig.HolderOfKeyConfig(
                     getHokPrivateKey(), getHokCertificate(), null);
               }

               // shutdown an existing executor service to prevent leaks
               shutdown();

               SecurityTokenServiceConfig config;
               // A null provider means the deprecated constructor was used.
               if ( _ssoConfigProvider == null || _httpConfigProvider == null) {
                  // legacy constructor was used
                  config = SsoUtilInternal.createStsConfiguration(
                     ssoServerInfo, hokConfig, _ksService);
               } else {
                  // providers are not null; the new constructor was used
                  config = SsoUtilInternal.createStsConfiguration(
                     ssoServerInfo, hokConfig, _ksService,
                     _ssoConfigProvider, _httpConfigProvider);
               }

               holder = new STSConfigHolder(config, ssoServerInfo);

               // By setting this assignment, all waiting threads would be able to reuse the
               // result.
               _stsConfigHolder = holder;
               _logger.debug("Created the STSConfigHolder");
            }

            // This runs on every refresh, including when the holder is reused. An expired HoK
            // certificate therefore fails the refresh and every STS call that depends on it.
            checkHokCertificateValidity();
            _logger.debug("Checked the HoK ceritifcate validity");
            return holder;
         } catch (Exception e) {
            // The cause is rethrown only when it is an Exception. A null cause or an Error leaves
            // the wrapper to be rethrown as it is.
            if ((e instanceof InternalException) || (e instanceof SslException)) {
               // Unwrap the cause of these wrapping exceptions when it is an Exception.
               Throwable cause = e.getCause();
               if (cause instanceof Exception) {
                  throw (Exception)cause;
               }
            }
            throw e;
         } finally {
            // Decremented in finally so that a failed refresh does not leave the count raised.
            _numberOfRunningTasks.decrementAndGet();
         }
      }
   }

   private static AtomicInteger _numberOfRunningTasks = new AtomicInteger(0);

   /**
    * An immutable pairing of a config with the server info it was built from; refreshes compare
    * against that server info.
    */
   private static class STSConfigHolder {
      private final SecurityTokenServiceConfig _config;
      private final SsoServerInfo _info;

      public STSConfigHolder(SecurityTokenServiceConfig config, SsoServerInfo info) {
         this._config = config;
         this._info = info;
      }

      public SecurityTokenServiceConfig getSTSConfig() {
         return this._config;
      }

      public SsoServerInfo getServerInfo() {
         return this._info;
      }
   }

}
