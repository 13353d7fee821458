/*
 * Adapts the TC-KISS registry to the ServiceRegistry interface for service lookups and listener
 * callbacks. setRegistry subscribes this object to registry events, and getServices turns a class
 * name into the target objects of the matching registry services. Listeners are kept per interface
 * name: a newly registered listener is first told about every existing service, and later
 * "addService" events reach the listeners of each interface the new service declares.
 * registerService is unsupported, so services enter only through the underlying registry.
 */
package com.vmware.vise.extensionfw;

import com.vmware.tckiss.core.Registry;
import com.vmware.tckiss.core.RegistryAware;
import com.vmware.tckiss.core.Service;
import com.vmware.tckiss.core.ServiceEvent;
import com.vmware.tckiss.core.ServiceListener;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple ServiceRegistry using TC-KISS services.
 */
public class TomcatServiceRegistry implements RegistryAware, ServiceRegistry, ServiceListener {
   private static final Log         _logger                   = LogFactory
                                                               .getLog(TomcatServiceRegistry.class);

   private Registry _registry;
   
   /**
    * Listener lists per interface name; CopyOnWriteArrayList lets event dispatch iterate a list
    * while other threads add or remove listeners.
    */
   private final ConcurrentHashMap<String, List<com.vmware.vise.util.service.ServiceListener>> _listenersByInterface = 
         new ConcurrentHashMap<String, List<com.vmware.vise.util.service.ServiceListener>>();
   
   @Override
   public void setRegistry(Registry registry) {
      _registry = registry;
      // From here on, onServiceEvent is called for each service event of the registry.
      _registry.addServiceListener(this);
   }
   
   @Override
   public void registerService(String className, Object service) {
      throw new UnsupportedOperationException();
   }
   
   @Override
   public Object getService(String className) {
      List<Object> services = getServices(className);
      // The first target found is returned; null stands for both "no services registered" and
      // "none could be fetched".
      return (ArrayUtil.isNullOrEmpty(services)) ? null : services.get(0);
   }

   @Override
   public List<Object> getServices(String className) {
      // Three outcomes: null when the registry reports no services, a partial or empty list when
      // loading the class or a target fails, otherwise every non-null target.
      List<Object> services = new ArrayList<Object>();
      try {
         // The name must be loadable by Class.forName; a ClassNotFoundException falls into the
         // outer catch and yields an empty list.
         Class<?> clazz = Class.forName(className);
         Service[] servs = _registry.getServices(clazz);
         if (servs == null) {
            _logger.warn("No Services registered for " + clazz);
            return null;
         }
         for (Service service : servs) {
            Object obj = null;
            try {
               // A failing or null target is skipped and logged, and the remaining services are
               // still collected.
               obj = service.getTarget();
               if (obj != null) {
                  services.add(obj);
               }
            } catch (Exception e) {
               _logger.warn("Error fetching instance for service - " + service.getName(), e);
            }
         }
      } catch (Exception e) {
         _logger.error("Error when fetching service instances for - " + className, e);
      }
      return services;
   }
   
   @Override
   public void registerServiceListener(String interfaceName, 
                                       com.vmware.vise.util.service.ServiceListener listener) {
      _logger.info("Registering listener " + listener.getClass().getName() +
                   " with interface " + interfaceName);
      List<com.vmware.vise.util.service.ServiceListener> listeners = 
            _listenersByInterface.get(interfaceName);
      if (listeners == null) {
         listeners = new CopyOnWriteArrayList<com.vmware.vise.util.service.ServiceListener>();
         List<com.vmware.vise.util.service.ServiceListener> moreListeners =
               _listenersByInterface.putIfAbsent(interfaceName, listeners);
         // Another thread inserted a list first, so its list is used and neither registration is
         // lost.
         if (moreListeners != null) {
            listeners = moreListeners;
         }
      }
      // Register listener
      listeners.add(listener);
      // Notify new listener about existing services
      invokeListenerForAllServices(interfaceName, listener, true);
   }
   
   @Override
   public void unregisterServiceListener(String interfaceName,
                                         com.vmware.vise.util.service.ServiceListener listener) {
      List<com.vmware.vise.util.service.ServiceListener> listeners =
            _listenersByInterface.get(interfaceName);
      if (listeners != null) {
         listeners.remove(listener);
      }
   }

   @Override
   public void onServiceEvent(ServiceEvent evt) {
      String type = evt.getType();
      // TODO Also handle remove events
      if (!"addService".equals(type)) {
         return;
      }
      Service service = evt.getService();
      Object instance = service.getTarget();
      Class<?>[] interfaces = service.getInterfaces();
      // A service declaring two interfaces reaches both sets of listeners with the same instance.
      for (Class<?> intf : interfaces) {
         invokeAllListenersForService(intf.getName(), instance, true);
      }
   }
   
   /**
    * The added flag selects serviceAdded or serviceRemoved; both shown callers pass true.
    */
   private void invokeAllListenersForService(String interfaceName, Object instance, boolean added) {
      List<com.vmware.vise.util.service.ServiceListener> listeners = 
            _listenersByInterface.get(interfaceName);
      if (listeners == null) {
         return;
      }
      for (com.vmware.vise.util.service.ServiceListener listener : listeners) {
         if (added) {
            listener.serviceAdded(instance);
         } else {
            listener.serviceRemoved(instance);
         }
      }
   }
   
   private void invokeListenerForAllServices(
         String interfaceName, 
         com.vmware.vise.util.service.ServiceListener listener,
         boolean added) {
      List<Object> instances = getServices(interfaceName);
      // getServices returns null when the registry has no services for the name, which means
      // nothing to replay.
      if (instances == null) {
         return;
      }
      for (Object instance : instances) {
         if (added) {
            listener.serviceAdded(instance);
         } else {
            listener.serviceRemoved(instance);
         }
      }
   }
}
