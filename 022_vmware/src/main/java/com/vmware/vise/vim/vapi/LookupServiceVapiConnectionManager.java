package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.security.sso.SsoService;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;

/**
 * Connection manager of a vAPI endpoint registered in the lookup service under a service type:
 * the first endpoint of the first registration found is taken on first use, and the calls go
 * through a {@link StaticEndpointVapiConnectionManager} authenticated by the session's SAML token.
 */
public class LookupServiceVapiConnectionManager implements VapiConnectionManager {

   private final LookupService _lookupService;
   private final String _serviceType;
   private final KeystoreService _ksService;
   private final ExecutorService _asyncCallExecutor;
   private final SsoService _ssoService;

   private volatile StaticEndpointVapiConnectionManager _wrappedManager;

   public LookupServiceVapiConnectionManager(LookupService lookupService, String serviceType,
         KeystoreService ksService, ExecutorService asyncCallExecutor, SsoService ssoService) {
      Validate.notNull(lookupService);
      Validate.notNull(serviceType);
      _lookupService = lookupService;
      _serviceType = serviceType;
      _ksService = ksService;
      _asyncCallExecutor = asyncCallExecutor;
      _ssoService = ssoService;
   }

   @Override
   public Service createServiceStub(Class<? extends Service> serviceType) {
      return connectionManager().createServiceStub(serviceType);
   }

   @Override
   public ApiProvider getApiProvider() {
      return connectionManager().getApiProvider();
   }

   @Override
   public StubConfiguration getStubConfig() {
      return connectionManager().getStubConfig();
   }

   @Override
   public void sessionStarted(HttpSessionEvent se, Locale locale) throws Exception {
      // nothing to do until the endpoint is used
   }

   /** Releases the session's state, when the endpoint was used. */
   @Override
   public void sessionEnded(HttpSessionEvent se) throws Exception {
      if (_wrappedManager != null) {
         _wrappedManager.sessionEnded(se);
      }
   }

   /** A failed lookup throws and leaves nothing cached, so the next use asks again. */
   private VapiConnectionManager connectionManager() {
      StaticEndpointVapiConnectionManager manager = _wrappedManager;
      if (manager != null) {
         return manager;
      }
      synchronized (this) {
         if (_wrappedManager == null) {
            _wrappedManager = new StaticEndpointVapiConnectionManager(findEndpoint(), _ksService,
                  _asyncCallExecutor, new SamlVapiConnectionAuthenticator(_ssoService),
                  new DefaultVapiConnectionControl());
         }
         return _wrappedManager;
      }
   }

   private URI findEndpoint() {
      try {
         SearchCriteria criteria = new SearchCriteria();
         criteria.serviceType = new URI(_serviceType);
         com.vmware.vim.binding.lookup.Service[] services = _lookupService.find(criteria);
         if (services == null || services.length == 0 || services[0].endpoints == null
               || services[0].endpoints.length == 0) {
            throw new IllegalStateException("No endpoint of the service type " + _serviceType
                  + " in the lookup service");
         }
         return services[0].endpoints[0].url;
      } catch (RuntimeException e) {
         throw e;
      } catch (Exception e) {
         throw new IllegalStateException("Cannot find the service type " + _serviceType, e);
      }
   }
}
