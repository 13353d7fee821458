/*
 * Forwards SCA service lookups by key to registered ScaServiceProvider services through a
 * DelegatingServiceBase, naming the provider method to call as a string. Both lookups log any
 * failure and rethrow it wrapped in a RuntimeException, so callers see no checked exceptions.
 */
package com.vmware.vise.vim.sca.impl;

import com.vmware.vise.data.provider.DelegatingServiceBase;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.vim.sca.ScaService;
import com.vmware.vise.vim.sca.ScaServiceManager;
import com.vmware.vise.vim.sca.ScaServiceProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <h1>ScaServiceManagerImpl</h1>
 * This class acts as a delegating service manager for the {@link ScaService}
 * and {@link ScaServiceProvider}.
 *
 */
public class ScaServiceManagerImpl implements ScaServiceManager {
   private static final Log _logger =
      LogFactory.getLog(ScaServiceManagerImpl.class);

   private DelegatingServiceBase _delegatingService;

   public ScaServiceManagerImpl(ServiceRegistry serviceRegistry) {
      _logger.info("instantiated");
      _delegatingService = new DelegatingServiceBase(ScaServiceProvider.class,
         serviceRegistry);
   }

   @Override
   public ScaService getService(Object key) {
      ScaService service = null;
      try {
         // The cast sits inside the try, so a result that is not a ScaService is logged and
         // rethrown like any other failure.
         service = (ScaService) _delegatingService.delegate("getService", key);
      } catch (Exception e) {
         _logger.error("Faled getting service client: " + e.getMessage());
         throw new RuntimeException(e);
      }
      return service;
   }

   @Override
   public ScaService getSolutionService(Object key) {
      ScaService service = null;
      try {
         service = (ScaService) _delegatingService
            .delegate("getSolutionService", key);
      } catch (Exception e) {
         _logger.error("Faled getting solution admin service: " + e.getMessage());
         throw new RuntimeException(e);
      }
      return service;
   }
}
