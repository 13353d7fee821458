/*
 * Finds a vAPI endpoint through a component manager search on first use, then forwards every
 * VapiConnectionManager call to a StaticEndpointVapiConnectionManager built for that endpoint's
 * URL. The search criteria come from the EndpointInfo. Among the matching services, the first
 * endpoint of a service on the component manager's own host wins; otherwise the first endpoint of
 * the first service is used. The wrapped manager is built once under a lock and then reused, with
 * session-based authentication and default connection control.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CM discovery connection manager which discovers the endpoint through the
 * CM service and creates an internal static connection manager lazily.
 * <p>
 * Using this {@link VapiConnectionManager} only requires knowing the product Id and 
 * the type information for the vapi service. An endpoint registered on the
 * local host is preferred, otherwise the first one found is used. The created
 * connection manager authenticates with a session based authenticator.
 */
public class CmDiscoveryVapiConnectionManager implements VapiConnectionManager {

   private static final Log _logger =
         LogFactory.getLog(CmDiscoveryVapiConnectionManager.class);

   private final ComponentManagerService _cmService;
   private final EndpointInfo _endpoint;
   private final KeystoreService _ksService;
   private final ExecutorService _asyncCallExecutor;

   private final Class<? extends Service> _sessionManagerType;
   private final String _sessionManagerLoginOperation;
   private final String _sessionManagerLogoutOperation;
   private final VapiSessionProvider _sessionProvider;

   /**
    * Set at most once by connectionManager(). It is volatile so that a thread reading it without
    * the lock sees a fully built manager once another thread has published it.
    */
   private volatile StaticEndpointVapiConnectionManager _wrappedManager;

   public CmDiscoveryVapiConnectionManager(
         ComponentManagerService cmService,
         EndpointInfo endpoint,
         KeystoreService ksService,
         ExecutorService asyncCallExecutor, 
         Class<? extends Service> sessionManagerType,
         String sessionManagerLoginOperation,
         String sessionManagerLogoutOperation,
         VapiSessionProvider sessionProvider) {
      // Every dependency is required. Validate.notNull throws IllegalArgumentException on null, so
      // a bad configuration fails here rather than at first use.
      Validate.notNull(cmService);
      Validate.notNull(endpoint);
      Validate.notNull(asyncCallExecutor);
      Validate.notNull(ksService);
      Validate.notNull(sessionManagerType);
      Validate.notNull(sessionManagerLoginOperation);
      Validate.notNull(sessionManagerLogoutOperation);
      Validate.notNull(sessionProvider);

      _cmService = cmService;
      _endpoint = endpoint;
      _asyncCallExecutor = asyncCallExecutor;
      _ksService = ksService;
      _sessionManagerType = sessionManagerType;
      _sessionManagerLoginOperation = sessionManagerLoginOperation;
      _sessionManagerLogoutOperation = sessionManagerLogoutOperation;
      _sessionProvider = sessionProvider;
   }

   @Override
   public Service createServiceStub(Class<? extends Service> serviceType) {
      // Each delegating method can trigger endpoint discovery on its first call. A failed search
      // or a missing endpoint therefore surfaces here as a RuntimeException.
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
      connectionManager().sessionStarted(se, locale);
   }

   /**
    * Even a session end builds the wrapped manager if no earlier call has done so.
    */
   @Override
   public void sessionEnded(HttpSessionEvent se) throws Exception {
      connectionManager().sessionEnded(se);
   }

   /**
    * Double-checked lazy initialization: the unlocked read serves the common case, and only the
    * first callers contend for the lock. A failed lookup leaves the field null, so the next call
    * searches the component manager again.
    */
   private VapiConnectionManager connectionManager() {
      StaticEndpointVapiConnectionManager manager = _wrappedManager;
      if (manager != null) {
         return manager;
      }
      synchronized (this) {
         // Check again after acquiring the lock
         manager = _wrappedManager;
         if (manager != null) {
            return manager;
         }
         // Nothing is cached when this fails or returns null, so later calls repeat the search.
         ServiceEndPoint endpoint = findServiceEndpoint();
         if (endpoint == null) {
            throw new RuntimeException("Unable to find vAPI endpoint service.");
         }

         URI endpointUrl = endpoint.getUrl();

         // The authenticator is bound to the discovered URL and uses the configured session
         // manager type and login and logout operation names.
         VapiConnectionAuthenticationStrategy authenticator =
               new SessionBasedVapiConnectionAuthenticator(_sessionManagerType,
                     _sessionManagerLoginOperation, _sessionManagerLogoutOperation,
                     _sessionProvider, endpointUrl);

         manager =
            new StaticEndpointVapiConnectionManager(endpoint.getUrl(), _ksService,
               _asyncCallExecutor, authenticator, new DefaultVapiConnectionControl());
         // The write happens only after construction completes, so readers of the volatile field
         // never see a half-built manager.
         _wrappedManager = manager;
      }
      return manager;
   }

   private ServiceEndPoint findServiceEndpoint() {
      try {
         return findService(retrieveServices());
      } catch (ComponentManagerFault e) {
         // ComponentManagerFault is checked, so it is wrapped together with the EndpointInfo
         // description to show which search failed.
         throw new RuntimeException("Error obtaining endpoint corresponding to " + _endpoint.toString(), e);
      }
   }

   /**
    * Returns null when the search result is null or empty. Example: with services on hosts A, B
    * and C and the component manager on B, B's endpoint is returned; with the manager on host D,
    * A's endpoint is returned.
    */
   private ServiceEndPoint findService(ServiceInfo[] services) {
      if (services == null) {
         return null;
      }

      final String currentHostId = _cmService.getHostId();

      ServiceEndPoint fallback = null;
      for (ServiceInfo service: services) {
         String hostId = service.getHostId();
         ServiceEndPoint[] endpoints = service.getServiceEndPoints();
         // Only the first endpoint of each service is considered; any extra endpoints are logged
         // and ignored.
         if (endpoints.length > 1) {
            _logger.warn(String.format(
               "Found more than one endpoint of type '%s' on hostId '%s'. Getting the first and ignoring the rest.",
               _endpoint.toString(),
               hostId));
         }

         ServiceEndPoint endpoint = endpoints[0];
         // A null host id never matches, so such a service can only serve as the fallback.
         if ((hostId != null) && hostId.equals(currentHostId)) {
            return endpoint;
         } else if (fallback == null) {
            fallback = endpoint;
         }
      }
      return fallback;
   }

   private ServiceInfo[] retrieveServices() throws ComponentManagerFault {
      // The criteria combine the product and service type ids with the endpoint protocol and type
      // ids. ServiceEndPointTypeImpl takes the protocol id first.
      SearchCriteria searchCriteria = new SearchCriteriaImpl();
      searchCriteria.setServiceType(
         new ServiceTypeImpl(_endpoint.getProductId(), _endpoint.getServiceTypeId()));
      searchCriteria.setEndPointType(
         new ServiceEndPointTypeImpl(
            _endpoint.getEndpointProtocolId(), _endpoint.getEndpointTypeId()));

      return _cmService.search(searchCriteria);
   }
}
