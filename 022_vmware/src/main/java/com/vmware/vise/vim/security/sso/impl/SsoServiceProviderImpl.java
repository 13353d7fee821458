/*
 * Hands out SSO admin service clients: a per-user one cached in session data under a fixed key and
 * built from the current SSO token, and a solution-level one held in a field for the whole
 * instance and built from the solution user. Both getters check their cache without a lock, then
 * take the instance lock and check again before creating a service. When an HTTP configuration
 * provider is present it is passed to SsoUtil; otherwise the overload without it is used. When a
 * session ends, the session-cached service is logged out, while the solution service is kept.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.sso.AuthSessionUtil;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.SsoServiceProvider;
import com.vmware.vise.vim.security.sso.SsoUtil;
import com.vmware.vise.vim.security.sso.exception.SsoServiceException;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
  * The <code>SsoServiceProviderImpl</code> provides various helper SSO SDK
  * services which the client can use for their plug-ins.
  */

public class SsoServiceProviderImpl implements SsoServiceProvider, UserSessionListener {

   private static final Log _logger =
           LogFactory.getLog(SsoServiceProviderImpl.class);

   /**
    * Key under which the per-user service is stored in session data; sessionEnded reads the same
    * key to find the service to log out.
    */
   private static final String SSO_ADMIN_SERVICE_SESSION_KEY =
         "#defaultSsoAdminService#";

   private final SsoService _ssoService;
   private final HttpConfigurationProvider _httpConfigProvider;

   /**
    * Volatile so the unlocked read in getSolutionAdminService sees a value fully assigned under
    * the lock by another thread.
    */
   private volatile SsoAdminService _solutionAdminService = null;

   /**
    * Creates a new instance of SsoServiceProviderImpl
    *
    * @param service instance of SSOService
    */
   @Deprecated
   public SsoServiceProviderImpl(SsoService service) {
      // This path passes a null provider without validation, so services are later built through
      // the SsoUtil overloads that take no HTTP configuration.
      this(false, service, null);
   }

   /**
    * Creates a new instance of SsoServiceProviderImpl
    *
    * @param service instance of SSOService
    * @param httpConfigProvider
    */
   public SsoServiceProviderImpl(@Nonnull SsoService service,
         @Nonnull HttpConfigurationProvider httpConfigProvider) {
      // Both arguments are checked for null before delegating; the true flag itself is not used
      // afterwards.
      this(true,
            ValidationUtil.notNull(service, "ssoservice is null"),
            ValidationUtil.notNull(httpConfigProvider, "httpConfigProvider is null"));
   }

   /**
    * The boolean only keeps this signature apart from the public two-argument constructor; its
    * value is never read.
    */
   private SsoServiceProviderImpl(boolean dummy, SsoService service,
         HttpConfigurationProvider httpConfigProvider) {
      _ssoService = service;
      _httpConfigProvider = httpConfigProvider;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SsoAdminService getAdminService() {
      return getAdminService(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SsoAdminService getAdminService(Object datafwkContext) {
      // Fast path without locking: a service already stored in session data is returned as is, and
      // the context argument is then unused.
      SsoAdminService adminService = (SsoAdminService) SessionUtil
            .getData(SSO_ADMIN_SERVICE_SESSION_KEY);

      if (adminService != null) {
         return adminService;
      }

      return getAdminServiceSynchronized(datafwkContext);
   }

   /**
    * Acquires the SSO admin service under the lock, re-checking the session
    * first and storing a newly created service in it.
    */
   private synchronized SsoAdminService getAdminServiceSynchronized(
         Object dataFwkContext) {
      // Re-check under the lock, since another thread may have stored a service between the
      // unlocked read and getting the lock.
      SsoAdminService adminService = (SsoAdminService)  SessionUtil
            .getData(SSO_ADMIN_SERVICE_SESSION_KEY);
      if (adminService != null) {
         return adminService;
      }
      try {
         if (_httpConfigProvider != null) {
            adminService = SsoUtil.getAdminService(_ssoService.getServerInfo(), _ssoService,
                  AuthSessionUtil.getSsoToken(), _httpConfigProvider);
         }
         else {
            adminService = SsoUtil.getAdminService(_ssoService.getServerInfo(), _ssoService,
                  AuthSessionUtil.getSsoToken());
         }

         // Reached only when creation succeeded, so a failure caches nothing and the next call
         // tries again.
         SessionUtil.setData(SSO_ADMIN_SERVICE_SESSION_KEY,
               adminService, false);

      } catch (SsoServiceException e) {
         _logger.error("Falied getting SSO admin service: " + e.getMessage());
         // Failures are logged by message only and rethrown unchecked with the original exception
         // as cause, so callers need not declare SsoServiceException.
         throw new RuntimeException(e);
      } catch (Exception e) {
         _logger.error("Falied getting SSO admin service: " + e.getMessage());
         throw new RuntimeException(e);
      }

      return adminService;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SsoAdminService getSolutionAdminService() {
      return getSolutionAdminService(null);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public SsoAdminService getSolutionAdminService(Object datafwkContext) {
      // Unlocked fast path that relies on the volatile field; once set, this one service is shared
      // by every caller of this instance, whatever their session.
      if (_solutionAdminService != null) {
         return _solutionAdminService;
      }

      return getSolutionAdminServiceSynchronized(datafwkContext);
   }

   /**
    * Acquires the solution SSO admin service under the lock, re-checking
    * whether one was already created.
    */
   private synchronized SsoAdminService getSolutionAdminServiceSynchronized(
         Object dataFwkContext) {
      // Re-check under the lock so two threads racing past the fast path do not both create a
      // service.
      if (_solutionAdminService != null) {
         return _solutionAdminService;
      }
      try {
         if (_httpConfigProvider != null) {
            // Assigned straight to the field; if creation throws, the field stays null and a later
            // call retries.
            _solutionAdminService = SsoUtil.getAdminService(
                  _ssoService.getServerInfo(),
                  _ssoService,
                  SsoUtil.getSolutionUser(),
                  _httpConfigProvider);
         }
         else {
           _solutionAdminService = SsoUtil.getAdminService(
                  _ssoService.getServerInfo(), _ssoService, SsoUtil.getSolutionUser());
         }
         return _solutionAdminService;
      } catch (SsoServiceException e) {
         _logger.error("Falied getting SSO solution admin service: " + e.getMessage());
         throw new RuntimeException(e);
      } catch (Exception e) {
         _logger.error("Falied getting SSO solution admin service: " + e.getMessage());
         throw new RuntimeException(e);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void sessionStarted(HttpSessionEvent se, Locale locale)
         throws Exception {
      // Do nothing
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void sessionEnded(HttpSessionEvent se) throws Exception {
      // Only the per-user service is logged out here; the solution service in the field stays in
      // place for later calls.
      SsoAdminService adminService =
            (SsoAdminService) SessionUtil.getData(
                  SsoServiceProviderImpl.SSO_ADMIN_SERVICE_SESSION_KEY);
      if (adminService != null) {
         try {
            // Any logout error is logged and swallowed, so ending the session is not stopped by
            // it.
            adminService.logout();
         } catch (Exception e) {
            // log the exception from logout, but we don't know anything about
            // the status
            _logger.error("Failed to log out of the SsoAdminService", e);
         }
      }
   }

}
