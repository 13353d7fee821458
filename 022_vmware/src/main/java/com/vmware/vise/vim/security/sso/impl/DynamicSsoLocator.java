/*
 * Asks each wrapped locator, in array order, for SSO server info and returns the first non-null
 * result. Failures are logged and skipped; if nothing is found, the first exception caught is
 * rethrown, or a new one when every locator returned null.
 */
package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vise.vim.security.sso.SsoLocator;
import com.vmware.vise.vim.security.sso.SsoServerInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Iterates over an array of {@link SsoLocator}s and returns
 * the first SsoServerInfo among them. If there are no valid info,
 * it returns the <i>first</i> received exception(!)
 *
 */
public class DynamicSsoLocator implements SsoLocator {

   private SsoLocator[]       _ssoLocators;
   private static final Log   _logger = LogFactory.getLog(DynamicSsoLocator.class);
   
   public DynamicSsoLocator(SsoLocator[] ssoLocators) {
      _ssoLocators = ssoLocators;
   }

   @Override
   public SsoServerInfo getSsoServerInfo() throws Exception {
      Exception firstException = null;
      // An earlier locator wins even if a later one could also answer; an empty array reaches the
      // generic exception.
      for (final SsoLocator locator : _ssoLocators) {
         try {
            final SsoServerInfo ssoServerInfo = locator.getSsoServerInfo();
            if (ssoServerInfo == null) {
               continue;
            }

            return ssoServerInfo;
         } catch (final Exception e) {
            _logger.error("Error when fetching sso info from " + locator.getClass().getSimpleName(), e);

            if (firstException == null)
            {
               // Later failures are only logged, so if A throws X and B throws Y, X is rethrown.
               firstException = e;
            }
         }
      }
      
      if (firstException == null) {
         throw new Exception("No SSO server info was found by any locator");
      }
      throw firstException;
   }

}
