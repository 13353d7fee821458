/*
 * Hands out one CatalogManager per HTTP session, building it on first request from the given
 * locale and the session's LinkedVcGroupRegistry and caching it in session data under
 * CATALOG_MANAGER_KEY.
 */
package com.vmware.vise.vim.commons.i18n;

import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Convenience factory to help obtain a {@link CatalogManager} instance
 *
 */
public class CatalogManagerFactory {

   public static final String CATALOG_MANAGER_KEY = "CatalogManager";

   public static final String CATALOG_MANAGER_SESSION_KEY =
         "CatalogMangerSessionKey";

   /**
    * Uses the session and locale of the current request obtained through VimSessionUtil.
    */
   public static CatalogManager getCatalogManager(){
      HttpServletRequest httpRequest = VimSessionUtil.getHttpRequest();
      return getCatalogManager(
            httpRequest.getSession(), ResourceUtil.getLocale(httpRequest));
   }

   /**
    * Internal API
    *
    * Returns the catalog manager for the given session, creating and
    * storing it in the session if it does not exist yet.
    */
   public static CatalogManager getCatalogManager(HttpSession session,
         Locale locale) {
      // Lock-free fast path. The locale matters only when the manager is first built, so later
      // calls with another locale get the cached manager.
      CatalogManager catalogManager = (CatalogManager) VimSessionUtil.getData(
            CATALOG_MANAGER_KEY, session);

      if (catalogManager != null) {
         // already set
         return catalogManager;
      }

      // Re-reading under the per-session sync object makes concurrent first calls on one session
      // build only one manager, which is stored only after processCatalogs has run.
      synchronized (VimSessionUtil.getSyncObject(CATALOG_MANAGER_SESSION_KEY,
            session)) {
         catalogManager = (CatalogManager) VimSessionUtil.getData(
               CATALOG_MANAGER_KEY, session);
         if (catalogManager != null) {
            return catalogManager;
         }

         catalogManager = new CatalogManager(locale);

         LinkedVcGroupRegistry registry =
               VimSessionUtil.getLinkedVcGroupRegistry(session);
         catalogManager.processCatalogs(registry);

         VimSessionUtil.setData(CATALOG_MANAGER_KEY, catalogManager, session);
      }

      return catalogManager;
   }
}
