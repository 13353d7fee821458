/*
 * Builds the session's CatalogManager as soon as a user session starts, using the locale passed to
 * sessionStarted, so later CatalogManagerFactory lookups find it cached. Debug logs around the
 * build identify the session only by its hashed id; session end needs no work.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A session listener for catalog initialization
 *
 */
public class CatalogSessionListener implements UserSessionListener {
   private static final Log _logger = LogFactory.getLog(
         CatalogSessionListener.class);

   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      // The hashed id is computed only when debug logging is on.
      if (_logger.isDebugEnabled()) {
         String hashedSessionId =
               SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("Catalog session init start " + hashedSessionId);
      }

      CatalogManagerFactory.getCatalogManager(event.getSession(), locale);

      if (_logger.isDebugEnabled()) {
         String hashedSessionId =
               SessionUtil.getHashedSessionId(event.getSession());
         _logger.debug("Catalog session init complete " + hashedSessionId);
      }
   }

   public void sessionEnded(HttpSessionEvent event) throws Exception {
      // do nothing
   }
}
