package com.vmware.vise.vim.services;

import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean that is initialized at server start-up and is responsible for loading
 * the needed vmomi types.
 */
public class VimServicesInitializer {
   private static final Log _logger = LogFactory.getLog(VimServicesInitializer.class);

   public VimServicesInitializer() {
      // First, change the classloader of the thread so the init method does
      // not look in the webapp classloader
      ClassLoader cl = getClass().getClassLoader();

      // The caller's loader is saved so the finally block can restore it even if initContext
      // throws.
      ClassLoader tmpCl = Thread.currentThread().getContextClassLoader();

      try {
         Thread.currentThread().setContextClassLoader(cl);
         // load and cache vmomi types
         VmodlContext.initContext(new String[] {"com.vmware.vim.binding.cis.cm",
                                                "com.vmware.vim.binding.sso",
                                                "com.vmware.vim.binding.lookup"});
      } catch (Exception e) {
         // The error is only logged and construction still succeeds. A failure here shows up
         // later, when these types are used, not at startup.
         _logger.error("Error when loading vmodl types.", e);
      } finally {
         // Set back original classloader
         Thread.currentThread().setContextClassLoader(tmpCl);
      }
   }
}
