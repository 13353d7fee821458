package com.vmware.vise.extensionfw.impl;

import com.vmware.tckiss.common.ClassService;
import com.vmware.vise.util.service.ClassLoaderService;
import com.vmware.vise.util.service.ServiceRegistry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Used to load classes from other plugins. This makes all classes of plugins available
 * to each other 
 */
public class TcKissClassLoaderServiceImpl implements ClassLoaderService {
   
   private static final Log               _logger = LogFactory
                                                        .getLog(TcKissClassLoaderServiceImpl.class);
   
   private final ServiceRegistry _serviceRegistry;
   
   /**
    * ClassService implementations are looked up by this name.
    */
   private static final String CLASS_SERVICE = ClassService.class.getName();
   
   public TcKissClassLoaderServiceImpl(ServiceRegistry serviceRegistry) {
      _serviceRegistry = serviceRegistry;
   }
   
   @SuppressWarnings("unchecked")
   @Override
   public <T> Class<T> loadClass(String className) throws ClassNotFoundException {
      
      // First search in common classpath
      try {
         // The context class loader is tried first, so a class on the common classpath takes
         // precedence over plugin copies.
         return (Class<T>) Thread.currentThread().getContextClassLoader().loadClass(className);
      } catch (ClassNotFoundException e) {
         _logger.info(String.format("Could not find class: %s on common classpath", className));
      }
      
      // If that fails, try in other plugins
      for (Object impl : _serviceRegistry.getServices(CLASS_SERVICE)) {
         try {
            // The first ClassService that finds the class wins; the order is whatever the registry
            // returns.
            return (Class<T>) ((ClassService) impl).loadClass(className);
         } catch (ClassNotFoundException e) {
            _logger.debug(String.format("Could not find class: %s on service: %s", className, impl));
         }
      }
      // Reached only when neither the common classpath nor any plugin has the class.
      throw new ClassNotFoundException(className);
   }

   @Override
   public void expireCache() {
      // Nothing is cached: every lookup asks the class services of the registry.
   }

}
