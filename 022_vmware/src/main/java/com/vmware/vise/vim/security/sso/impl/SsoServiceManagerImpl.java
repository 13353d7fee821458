/*
 * Fetches SSO admin service clients by passing method names and arguments to a
 * DelegatingServiceBase built over SsoServiceProvider and the given registry. Each getter first
 * asks with the session id, then falls back to the no-argument form, and turns any failure into a
 * RuntimeException.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vise.data.provider.DelegatingServiceBase;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.vim.security.sso.SsoAdminService;
import com.vmware.vise.vim.security.sso.SsoServiceManager;
import com.vmware.vise.vim.security.sso.SsoServiceProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SsoServiceManagerImpl implements SsoServiceManager {
   private static final Log _logger = LogFactory.getLog(SsoServiceManagerImpl.class);
   private DelegatingServiceBase _delegatingService;

   public SsoServiceManagerImpl(ServiceRegistry registry) {
      _delegatingService = new DelegatingServiceBase(SsoServiceProvider.class, registry);
   }

   @Override
   public SsoAdminService getAdminService(Object sessionId) {
      SsoAdminService sas = null;
      try {
         // A null session id skips the session-specific call, so only the no-argument call is
         // made.
         if (sessionId != null) {
            sas = (SsoAdminService) _delegatingService.delegate("getAdminService", new Object[]{sessionId});
         }
         // Also reached when the session-specific call returns null; that result is then replaced
         // by the no-argument lookup.
         if (null == sas) {
            sas = (SsoAdminService) _delegatingService.delegate("getAdminService", new Object[0]);
         }
      } catch (Exception e) {
         // Only the unwrapped cause's message is logged, but the exception rethrown wraps the
         // original one.
         Throwable cause = ExceptionUtil.unwrap(e);
         _logger.error("Failed getting admin service client: " + cause.getMessage());
         throw new RuntimeException(e);
      }
      // Still null if both calls returned null.
      return sas;
   }

   @Override
   public SsoAdminService getSolutionAdminService(Object sessionId) {
      SsoAdminService sas = null;
      try {
         if (sessionId != null) {
            sas = (SsoAdminService) _delegatingService.delegate(
               "getSolutionAdminService", new Object[]{sessionId});
         }
         if (null == sas) {
            sas = (SsoAdminService) _delegatingService.delegate("getSolutionAdminService", new Object[0]);
         }
      } catch (Exception e) {
         // Unlike getAdminService, this logs the caught exception's own message, not its unwrapped
         // cause.
         _logger.error("Faled getting solution admin service: " + e.getMessage());
         throw new RuntimeException(e);
      }
      return sas;
   }

}
