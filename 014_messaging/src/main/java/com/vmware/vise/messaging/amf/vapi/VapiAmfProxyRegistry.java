package com.vmware.vise.messaging.amf.vapi;

import flex.messaging.io.SerializationContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Registers Blaze-DS proxies and watches bundle events, to process
 * custom proxies registered by plugins.
 */
public class VapiAmfProxyRegistry {

   /**
    * @param bundleContext the bundle context, used to listen to bundle
    * events. Can be {@code null}.
    */
   public VapiAmfProxyRegistry(BundleContext bundleContext) {

      // Registration runs at construction even when no bundle context is given. It only creates
      // the BlazeDS serialization thread-local objects for the calling thread.
      registerCustomProxies();

      //
      // Install OSGi bundle listener so that on bundle changes
      // we can add additional custom proxies
      // =========================================================
      //
      if(null != bundleContext) {
         initBundleListener(bundleContext);
      }
   }

   private void initBundleListener(BundleContext bundleContext)
   {
      bundleContext.addBundleListener(new BundleListener()
      {
         @Override
         public void bundleChanged(BundleEvent bundleEvent)
         {
            // Only STOPPED events rerun registration, on the thread that delivers the event. All
            // other event types are ignored.
            switch(bundleEvent.getType()) {
            case BundleEvent.STOPPED:
               registerCustomProxies();
               break;
            default:
               break;

            }
         }
      });
   }

   /**
    * Registers custom proxies.
    */
   private void registerCustomProxies() {

      SerializationContext.createThreadLocalObjects();
   }

}
