package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmodlInitializerImpl implements VmodlInitializer {

   /**
    * Logger
    */
   private static final Log _logger= LogFactory.getLog(VmodlInitializer.class);

   /**
    * @param typeNames List of vmodl type names.
    * @param loader The loader to load the classes with.
    */
   public VmodlInitializerImpl(String[] typeNames, ClassLoader loader) {
      // Checked before the thread is touched, so a null loader throws IllegalArgumentException and
      // leaves the context loader unchanged.
      Validate.notNull(loader);

      // Saved so the finally block restores it even when loading fails.
      ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();

      try {
         // Use the given class loader while loading the vmodl types.
         Thread.currentThread().setContextClassLoader(loader);
         VmodlContext.initContext(typeNames);
      } catch (Exception e) {
         // Logged and swallowed, so construction completes even if the types failed to load.
         _logger.error("Error when loading vmodl types.", e);
      } finally {
         Thread.currentThread().setContextClassLoader(oldLoader);
      }
   }

   public static VmodlContext createContext(String[] typeNames, ClassLoader loader) {
      Validate.notNull(loader);

      // Stays null, and null is returned, when loading fails.
      VmodlContext context = null;

      ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();

      try {
         // Use the given class loader while loading the vmodl types.
         Thread.currentThread().setContextClassLoader(loader);
         context = VmodlContext.createContext(typeNames);
      } catch (Exception e) {
         _logger.error("Error when loading vmodl types.", e);
      } finally {
         Thread.currentThread().setContextClassLoader(oldLoader);
      }

      return context;
   }
}
