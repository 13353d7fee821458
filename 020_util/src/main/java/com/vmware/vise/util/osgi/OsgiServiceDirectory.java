package com.vmware.vise.util.osgi;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public final class OsgiServiceDirectory {

   private static final Log _logger = LogFactory.getLog(OsgiServiceDirectory.class);

   /**
    * @see #initialize(Class, BundleContext, OsgiServiceListener)
    */
   public OsgiServiceDirectory() {
   }

   /**
    * Initializes this service directory for the specified service interface.
    * <p>
    * This can only be called once and after calling this ServiceDirectory
    * becomes 'hot' - i.e. any OsgiService's which may not have been found yet
    * will be discovered automatically.
    *
    * @param serviceInterface
    *           The interface of the service to track. This must be an java
    *           interface and cannot be null.
    * @param bundleContext
    *           The bundle context to use for discovering/tracking any OsgiService's
    *           that support the specified interface. This cannot be null.
    * @param osgiServiceListener
    *           The listener to be notified when a service supporting the
    *           specified interface is discovered or removed. This cannot be null.
    *
    */
   public void initialize(Class<?> serviceInterface,
                          BundleContext bundleContext,
                          OsgiServiceListener osgiServiceListener) {
      // A second call always throws, because the interface field is set on the first call; the
      // other fields are never reassigned.
      if (_interface != null) {
         throw new RuntimeException(
                                    "initialize can only be called once");
      }

      // Assign the fields before the scan below, since getServiceReferences reads the bundle
      // context and interface from them.
      _interface = serviceInterface;
      _bundleContext = bundleContext;
      _serviceListener = osgiServiceListener;

      // here we find if there are services that were registered
      // before this directory was initialized.

      ServiceReference[] refs = getServiceReferences();
      // getServiceReferences never returns null, so this loop needs no null check.
      if (refs.length > 0) {
         for (ServiceReference ref : refs) {
            Object svc = getService(ref);
            if (svc != null) {
               _serviceListener.serviceAdded(svc);
            }
         }
      }

      // Services which may be installed/loaded *after* this
      // application may need to be discovered. To do this we add a
      // ServiceListener.
      try {
         // The filter matches services registered under exactly this interface name.
         _bundleContext.addServiceListener(new _ServiceListener(), "(objectClass="
                  + serviceInterface.getName() + ")");
      } catch (InvalidSyntaxException e) {
         throw new RuntimeException(e);
      }

   }

   public BundleContext getBundleContext() {
      return _bundleContext;
   }

   public ServiceReference[] getServiceReferences() {
      ServiceReference[] refs = null;
      try {
         refs = _bundleContext.getAllServiceReferences(_interface.getName(),
                  null);
      } catch (InvalidSyntaxException e) {
         _logger.error(e.getLocalizedMessage());
      }

      // No matching services yields null, which is swapped for an empty array so callers can
      // always iterate.
      if (refs == null) {
         refs = new ServiceReference[0];
      }

      return refs;
   }

   private static Object getService(ServiceReference ref) {

      Object o = null;

      try {
         // The service is looked up through the registering bundle's own context. Any failure is
         // logged and null returned.
         o = ref.getBundle().getBundleContext().getService(ref);
      } catch (Throwable t) {
         _logger.error("Error getting service from osgi reference", t);
      }

      return o;
   }

   private Class<?> _interface;

   private BundleContext _bundleContext;

   private OsgiServiceListener _serviceListener;

   private class _ServiceListener implements ServiceListener {
      @Override
      public void serviceChanged(ServiceEvent evt) {
         // Only registration and unregistering reach the listener; other event types are dropped
         // before the lookup.
         ServiceReference ref = evt.getServiceReference();
         if (evt.getType() != ServiceEvent.REGISTERED
               && evt.getType() != ServiceEvent.UNREGISTERING) {
            return;
         }
         Object svc = getService(ref);
         if (svc == null) {
            return;
         }

         if (evt.getType() == ServiceEvent.REGISTERED) {
            _serviceListener.serviceAdded(svc);
         }
         else if (evt.getType() == ServiceEvent.UNREGISTERING) {
            _serviceListener.serviceRemoved(svc);
            ref.getBundle().getBundleContext().ungetService(ref);
         }
      }
   }
}
