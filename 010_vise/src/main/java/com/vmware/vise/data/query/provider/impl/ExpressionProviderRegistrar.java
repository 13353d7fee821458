package com.vmware.vise.data.query.provider.impl;

import com.vmware.vise.data.query.provider.ExpressionProvider;
import com.vmware.vise.data.query.provider.ExpressionProviderRegistry;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for ExpressionProvider services in a ServiceRegistry and
 * forwards them to an ExpressionProviderRegistry.
 */
public class ExpressionProviderRegistrar {

   private static final Logger _logger = LoggerFactory.getLogger(ExpressionProviderRegistrar.class);

   private final ServiceRegistry _serviceRegistry;
   private final ExpressionProviderRegistry _expressionProviderRegistry;

   /**
    * ServiceRegistry is the registry accommodating all the ExpressionProviders.
    * ExpressionProviderRegistry is the registry where registration of
    * ExpressionProviders happens
    */
   public ExpressionProviderRegistrar(ServiceRegistry registry, ExpressionProviderRegistry expressionProviderRegistry) {
      // Both registries are required, and a null one is rejected here before any listener is
      // attached.
      ValidationUtil.paramsNotNull((Object) registry, expressionProviderRegistry);

      _serviceRegistry = registry;
      _expressionProviderRegistry = expressionProviderRegistry;

      // This runs last because the listener reaches both fields, so they must be assigned before
      // it is registered.
      initialize();
   }

   /**
    * Subscribes to additions and removals of ExpressionProvider services
    */
   private synchronized void initialize() {
      ServiceListener listener = new ServiceListener() {

         @Override
         public void serviceAdded(Object service) {
            registerService(service);
         }

         @Override
         public void serviceRemoved(Object service) {
            unregisterService(service);
         }
      };

      // The subscription key is the fully qualified name of the ExpressionProvider interface.
      _serviceRegistry.registerServiceListener(ExpressionProvider.class.getName(), listener);
   }

   /**
    * Registers a service object
    */
   private synchronized void registerService(Object service) {
      // The guard skips building the message string when debug logging is off.
      if (_logger.isDebugEnabled()) {
         _logger.debug("Registering service " + service);
      }
      // A service that is not an ExpressionProvider fails this cast with ClassCastException. Both
      // register and unregister are synchronized, so they reach the registry one at a time.
      _expressionProviderRegistry.registerExpressionProvider((ExpressionProvider)service);
   }

   /**
    * Unregisters a service object
    */
   private synchronized void unregisterService(Object service) {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Unregistering service " + service);
      }
      _expressionProviderRegistry.unregisterExpressionProvider((ExpressionProvider)service);
   }

}
