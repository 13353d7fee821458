/*
 * Holds the web client's solution-user identity and obtains SAML tokens with it. The constructor
 * loads an X.509 certificate and private key under one alias, from a local keystore when the
 * keystore.jks.path property is set and from the VECS keystore otherwise. getLoggedInToken uses
 * that key pair to acquire a holder-of-key token from the security token service. It fetches the
 * token on first request and fetches a new one whenever the lifetime check reports it expired or
 * invalid. The first instance constructed is also published through the static instance()
 * accessor.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;
import com.vmware.vise.vim.security.sso.SsoUtil;

import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of {@link SsoSolutionUser} using the configured provider. 
 * <br>
 * 
 * Note: This implementation of SsoSolutionUser loads the solution user
 * certificate and key from the VECS Keystore, or from the local keystore
 * when one is configured.
 */
public class NgcSolutionUser implements SsoSolutionUser { 
   private static final Log _logger   = LogFactory.getLog(NgcSolutionUser.class);
   /**
    * Set only by the first constructor call and never replaced, so later instances are not what
    * instance() returns; null until any instance is built.
    */
   private static NgcSolutionUser _ngcSolutionUser;
   /**
    * Alias used to look up both the certificate and the key in either keystore, and also the
    * argument given to the VECS load parameter.
    */
   private static final String DEFAULT_CERT_ALIAS = "vsphere-webclient"; 

   private final SsoLocator               _ssoLocator;
   private final KeystoreService          _ksService;
   private final ConfigurationService  _configService;
   /**
    * Null when built through the deprecated constructor; login checks both providers and uses the
    * three-argument STS configuration if either is null.
    */
   @Nullable private final SsoConfigurationProvider _ssoConfigurationProvider;
   @Nullable private final HttpConfigurationProvider _httpConfigProvider;
   
   /**
    * Filled once by loadKeystore during construction; stays null if loading fails, because those
    * failures are only logged.
    */
   private X509Certificate _solutionUserCertificate;
   private PrivateKey      _solutionUserPrivateKey;
   /**
    * Cached token, read and written only under the lock on this; null before the first login and
    * after a failed one.
    */
   private SamlToken       _token;
   
   @Deprecated
   public NgcSolutionUser(
      SsoLocator locator,
      KeystoreService keystoreService, 
      ConfigurationService configService) { 
      // Passes null for both providers, so every login from such an instance builds the STS
      // configuration without them.
      this(false, locator, keystoreService, configService, null, null);
   }
   
   public NgcSolutionUser(
      SsoLocator locator,
      KeystoreService keystoreService, 
      ConfigurationService configService,
      @Nonnull SsoConfigurationProvider ssoConfigProvider,
      @Nonnull HttpConfigurationProvider httpConfigProvider)
   {
      this(true, locator, keystoreService, configService,
         ValidationUtil.notNull(ssoConfigProvider, "ssoConfigProvider is null"),
         ValidationUtil.notNull(httpConfigProvider, "httpConfigProvider is null")
      );
   }
   
   public NgcSolutionUser(
      boolean cannotBeNull,
      SsoLocator locator,
      KeystoreService keystoreService,
      ConfigurationService configService,
      SsoConfigurationProvider ssoConfigProvider,
      HttpConfigurationProvider httpConfigProvider)
   {
      _ssoLocator = locator;
      _ksService = keystoreService;
      _configService = configService;
      _ssoConfigurationProvider = ssoConfigProvider;
      _httpConfigProvider = httpConfigProvider;
      if (_ngcSolutionUser == null) {
         _ngcSolutionUser = this;
      }
      // Runs last so the configuration and keystore services it reads are already assigned;
      // keystore errors do not fail construction.
      loadKeystore();
   }

   public static NgcSolutionUser instance() {
      return _ngcSolutionUser;
   }
   
   @Override
   public SamlToken getLoggedInToken() {
      // Locking on this ensures concurrent callers trigger at most one login at a time. login()
      // clears the token and throws on failure, so a failed login never returns a stale token.
      synchronized(this) {
         if (_token == null) {
            //if we don't have a token do one log in 
            login();
         } else {
            //validate the token that we have, login again if needed
            boolean isExpired = false;
            try {
               // A true result means the token must be replaced; an InvalidTokenException is
               // handled the same way, so any token that fails the check causes a new login.
               isExpired = SsoUtilInternal.checkTokenLifetime(_token);
            } catch (InvalidTokenException e) {
               isExpired = true;
            }          
            if (isExpired ) {
               login();
            }
         }
         return _token;
      }
   }
   
   @Override
   public PrivateKey getPrivateKey() { 
      return _solutionUserPrivateKey;
   }

   @Override
   public X509Certificate getCertificate() {
      return _solutionUserCertificate;
   }

   /**
    * Log in with known keystore certificate and keys
    */
   private void login() {
      try {
         _logger.info("Solution user logging in");
         // Holder-of-key configuration built from the loaded key and certificate, which are null
         // here if loadKeystore failed.
         SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig = new SecurityTokenServiceConfig.HolderOfKeyConfig(
            _solutionUserPrivateKey,
            _solutionUserCertificate,
            null
         );

         final SecurityTokenServiceConfig stsConfig;
         if (_ssoConfigurationProvider != null && _httpConfigProvider != null) {
            stsConfig = SsoUtilInternal.createStsConfiguration(
               _ssoLocator.getSsoServerInfo(),
               hokConfig,
               _ksService, 
               _ssoConfigurationProvider,
               _httpConfigProvider
            );
         } else {
            stsConfig = SsoUtilInternal.createStsConfiguration(
               _ssoLocator.getSsoServerInfo(),
               hokConfig,
               _ksService 
            );
         }
         
         SecurityTokenService sts = SsoUtilInternal.createSts(stsConfig);
         // 8 * 60 * 60 * 1000L = 28,800,000 milliseconds, eight hours, passed together with a
         // delegation spec built from true.
         TokenSpec tokenSpec =
            SsoUtil.buildTokenSpec(8 * 60 * 60 * 1000L, new TokenSpec.DelegationSpec(true), false);

         _token = SsoUtilInternal.acquireTokenByCertificate(stsConfig, sts, tokenSpec);
         _logger.info("Solution user logged in");
      } catch (Exception e) {
         _logger.error("Solution user login failed.", e);
         _token = null;
         // Every failure, including one while building the configuration, becomes an unchecked
         // IllegalStateException that propagates out of getLoggedInToken.
         throw new IllegalStateException("Solution user login failed.", e);
      }
   }

   private void loadKeystore() {
      // Any non-empty value selects the local keystore and skips VECS entirely; a null or empty
      // value falls through to VECS.
      String jksPath = _configService.getProperty("keystore.jks.path");
      if (!StringUtil.isNullOrEmpty(jksPath)) {
         loadLocalKeystore();
         return;
      }
      KeyStore store;
      try {
         // The VKS keystore type and its load parameter class are resolved at run time by name; if
         // either is absent the exception is caught below and the certificate and key stay null.
         store = KeyStore.getInstance("VKS");
         Class<?> clazz = Class.forName("com.vmware.provider.VecsLoadStoreParameter");
         Constructor<?> cons = clazz.getConstructor(String.class);
         Object ngcCertInfo  = cons.newInstance(DEFAULT_CERT_ALIAS);
         store.load((KeyStore.LoadStoreParameter)ngcCertInfo);
         _logger.info("VECS NGC solution user store is now loaded successfully.");
         _solutionUserCertificate = (X509Certificate) store.getCertificate(DEFAULT_CERT_ALIAS);
         // The key is read with a null password.
         _solutionUserPrivateKey = (PrivateKey) store.getKey(DEFAULT_CERT_ALIAS, null);
      } catch (Exception e) {
         _logger.error("Error loading VECS NGC solution user store", e);
      }
   }
   
   private void loadLocalKeystore() {
      try {
         _logger.info("Using local keystore to fetch NGC solution user info.");
         KeyStore keyStore = _ksService.getKeyStore();
         // A null password from the service becomes a null char array, which is passed unchanged
         // to getKey.
         char[] keystorePwd = (_ksService.getKeyStorePassword() != null) ?
               _ksService.getKeyStorePassword().toCharArray(): null;
         final String solutionUserAlias = DEFAULT_CERT_ALIAS;
         _solutionUserCertificate = (X509Certificate) keyStore.getCertificate(solutionUserAlias);
         _solutionUserPrivateKey = (PrivateKey) keyStore.getKey(solutionUserAlias, keystorePwd);
      } catch (Exception e) {
         _logger.error("Failed to fetch solution user info from local key store.", e);
      }
   }
}
