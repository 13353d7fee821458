package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.internal.adapters.vmomi.impl.VlsiClientUtil;
import com.vmware.vim.vmomi.core.types.VmodlContext;

/**
 * Loads the data provider VMODL packages into the global {@link VmodlContext}
 * when this class is initialized.
 */
public class VmodlContextLoader {

   static {
      // Runs once, when the class is first initialized, for example by the first getContext()
      // call.
      loadDataProviderVmodlIntoGlobalVmodlContext();
   }

   /**
    * Returns the global VmodlContext, into which this class loads the
    * data provider VMODL.
    *
    * @return the loaded {@link VmodlContext}.
    */
   public static VmodlContext getContext() {
      VmodlContext vmodlContext = VmodlContext.getContext();
      return vmodlContext;
   }

   private static void loadDataProviderVmodlIntoGlobalVmodlContext() {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      try {
         //Make sure CIS type are loaded
         Thread.currentThread().setContextClassLoader(VlsiClientUtil.class.getClassLoader());

         VmodlContext vmodlContext =  VmodlContext.getContext();
         vmodlContext.loadVmodlPackages(new String[] { "com.vmware.vim.binding.cis.data.provider"  }, true);

      } finally {
         // Restoring the CL
         Thread.currentThread().setContextClassLoader(cl);
      }
   }
}
