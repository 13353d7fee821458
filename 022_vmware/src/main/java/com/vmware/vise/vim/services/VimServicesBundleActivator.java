package com.vmware.vise.vim.services;

import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator used when initializing VMOMI (VIM) types
 */
public class VimServicesBundleActivator implements BundleActivator {
   private static final Log _logger = LogFactory.getLog(VimServicesBundleActivator.class);

   public VimServicesBundleActivator() {

   }

   /**
    * Performs initialization of the vim types.
    *
    * VMOMI uses the thread context class loader to find the objects.
    * This will cause issues because we will try to find the objects in the context of the platform
    * classloaders (equinox).
    *
    * To avoid this we set the thread context class loader to this class' classloader.
    * This way vmomi will use the plugin's classloader for looking up the types.
    *
    */
   @Override
   public void start(BundleContext context) throws Exception {
      // The class is loaded through the bundle so that the bundle's own class loader is obtained.
      String classToLoad = VimServicesBundleActivator.class.getName();
      ClassLoader pluginClassLoader = context.getBundle().loadClass(
            classToLoad).getClassLoader();

      // The caller's loader is saved so the finally block can restore it.
      ClassLoader oldContextClassLoader = Thread.currentThread()
            .getContextClassLoader();

      try {
         // Set the classloader used by VMOMI to this plugin Classloader
         Thread.currentThread().setContextClassLoader(pluginClassLoader);

         // initialize the vmodl context with all types
         VmodlContext.initContext(new String[] { "com.vmware.vim.binding.vim",
               "com.vmware.vim.binding.sso", "com.vmware.vim.binding.lookup" });
      } catch (Exception e) {
         _logger.error("Error when loading vmodl types.", e);
         // Rethrown so that the bundle fails to start instead of running without vmodl types.
         throw e;
      } finally {
         // Reset the thread context classloader back to the original.
         Thread.currentThread().setContextClassLoader(oldContextClassLoader);
      }
   }

   /**
    * Nothing to undo; the vmodl context is left initialized.
    */
   @Override
   public void stop(BundleContext context) throws Exception {
   }
}
