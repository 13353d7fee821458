/*
 * Finds the authorization service for an object by delegating to registered
 * AuthorizationServiceProvider implementations through a DelegatingServiceBase built from the
 * service registry. Both public methods pass a provider method name to one private lookup. That
 * lookup first tries the provider method that takes the object and falls back to the no-argument
 * variant when no such method is found. Any failure in the lookup is logged and rethrown as an
 * unchecked RuntimeException.
 */
package com.vmware.vise.vim.security.accesscontrol.impl;

import com.vmware.vise.data.provider.DelegatingServiceBase;
import com.vmware.vise.data.provider.ProviderMethodNotFoundException;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationService;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationServiceManager;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationServiceProvider;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthorizationServiceManagerImpl
   implements AuthorizationServiceManager {
   /**
    * Provider method names handed to the delegating service; they must match the names providers
    * implement, as listed in AuthorizationServiceProvider's documentation.
    */
   private static final String AUTHZ_SERVICE = "getService";
   private static final String AUTHZ_SOLUTION_SERVICE = "getSolutionService";
   private static final Log _logger = LogFactory
         .getLog(AuthorizationServiceManagerImpl.class);

   private DelegatingServiceBase _delegatingService;

   /**
    * Constructs an instance of {@code AuthorizationServiceManagerImpl}.
    *
    * @param serviceRegistry
    *           The service registry holding the Authorization service providers.
    */
   public AuthorizationServiceManagerImpl(ServiceRegistry serviceRegistry) {
      _delegatingService = new DelegatingServiceBase(
            AuthorizationServiceProvider.class, serviceRegistry);
   }

   @Override
   public AuthorizationService getService(Object object) {
      try {
         return getService(object, AUTHZ_SERVICE);
      } catch (Exception e) {
         _logger.error("Faled getting an AuthZ user client: ", e);
         // Wrapping keeps the interface methods free of checked exceptions while passing the
         // original cause along.
         throw new RuntimeException(e);
      }
   }

   @Override
   public AuthorizationService getSolutionService(Object object) {
      try {
         return getService(object, AUTHZ_SOLUTION_SERVICE);
      } catch (Exception e) {
         _logger.error("Faled getting an AuthZ solution client: ", e);
         throw new RuntimeException(e);
      }
   }

   private AuthorizationService getService(Object object, String methodName)
         throws Exception {
      AuthorizationService userService = null;

      // With a null object the object-specific call is skipped and only the no-argument provider
      // method is tried.
      if (object != null) {
         try {
            userService = (AuthorizationService) _delegatingService.delegate(
                  methodName, new Object[] { object });
         }
         // check if get(object) provider exists.
         catch (ProviderMethodNotFoundException e) {
            // if not, call the default - get().
            userService = (AuthorizationService) _delegatingService.delegate(
                  methodName, new Object[0]);
         }
      } else {
         userService = (AuthorizationService) _delegatingService.delegate(
               methodName, new Object[0]);
      }
      // The casts mean a provider method returning another type fails with ClassCastException,
      // which the public callers log and wrap.
      return userService;
   }
}
