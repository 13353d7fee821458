package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.ssl.KeystoreService;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers {@link VapiConnectionManager}s for {@link ServiceInfo}s
 * corresponding to an {@link EndpointInfo} on each registered host.
 * {@link VapiConnectionManager} registration is lazy and the manager
 * itself is only instantiated with the first lookup for the host.
 */
public class HostBasedVapiConnectionManagerRegistry
      implements VapiConnectionManagerRegistry<String> {
   
   private static final Log _logger = LogFactory.getLog(
         HostBasedVapiConnectionManagerRegistry.class);
   
   private final KeystoreService _ksService;
   private final ExecutorService _asyncCallExecutor;
   private final ComponentManagerService _cmService;
   private final ControlFactory<String> _controlFactory;

   /** Lookup to find vapi endpoint for host */
   private volatile Map<String, URI> _endpointByHost;
   /** Resource type specific connection manager configured with vapi endpoint URI */
   private final ConcurrentMap<String, VapiConnectionManager> _connectionManagerByHost;
   private final EndpointInfo _endpointType;
   private final VapiConnectionAuthenticationStrategyFactory _authnStrategyFactory;

   /**
    * Constructs a registry that sources vAPI endpoints from CM with the given
    * parameters. Endpoints are cached on first request.
    * @param ksService The keystore service for retrieving the ssl keystore
    * @param asyncCallExecutor The executor to be used for asynchronous method invocations.
    * @param cmService component manager interface
    * @param endpointType Endpoint type to search for on registered hostnames
    * @param controlFactory The {@link VapiConnectionControl} factory;
    *        at the connection manager creation time it is asked for the
    *        connection control of the host
    * @param authnStrategyFactory Creates the authentication strategy for each endpoint
    */
   public HostBasedVapiConnectionManagerRegistry(
         KeystoreService ksService,
         ExecutorService asyncCallExecutor,
         ComponentManagerService cmService,
         EndpointInfo endpointType,
         ControlFactory<String> controlFactory,
         VapiConnectionAuthenticationStrategyFactory authnStrategyFactory) {
      Validate.notNull(ksService);
      Validate.notNull(asyncCallExecutor);
      Validate.notNull(cmService);
      Validate.notNull(endpointType);
      Validate.notNull(controlFactory);
      Validate.notNull(authnStrategyFactory);

      _ksService = ksService;
      _asyncCallExecutor = asyncCallExecutor;
      _cmService = cmService;
      _endpointType = endpointType;
      _controlFactory = controlFactory;
      _connectionManagerByHost = new ConcurrentHashMap<String, VapiConnectionManager>();
      // Null means CM has not yet been queried successfully. retrieveEndpoints() replaces it with
      // a fully built map.
      _endpointByHost = null;
      _authnStrategyFactory = authnStrategyFactory;
   }

   @Override
   public <C extends Service> C getService(
         Class<C> serviceType, String objectId) {
      // Returns null when no endpoint of the configured type is known for the host.
      VapiConnectionManager connectionManager = getConnectionManager(objectId);
      if (connectionManager == null) {
         return null;
      }

      return (C) connectionManager.createServiceStub(serviceType);
   }

   /**
    * A host without an endpoint is never cached. Each lookup for it therefore checks the endpoint
    * map again and creates nothing.
    */
   @Override
   public VapiConnectionManager getConnectionManager(String objectId) {
      VapiConnectionManager connectionManager = null;
      // Check if we have created the connection manager for this host
      if (_connectionManagerByHost.containsKey(objectId)) {
         connectionManager = _connectionManagerByHost.get(objectId);
      } else {
         VapiConnectionManager createdManager =
               createVapiConnectionManagerForHost(objectId);
         if (createdManager != null) {
            // If two threads create a manager for the same host at once, putIfAbsent keeps
            // whichever was stored first. The following get returns that one to both threads, and
            // the other instance is dropped.
            _connectionManagerByHost.putIfAbsent(objectId, createdManager);
         }
         connectionManager = _connectionManagerByHost.get(objectId);
      } 
      return connectionManager;
   }
   
   @Override
   public void sessionStarted(
         HttpSessionEvent se, Locale locale) throws Exception {
      // nothing to do here
   }

   /**
    * Passes session end to every manager created so far, so each can drop that session's state.
    */
   @Override
   public void sessionEnded(HttpSessionEvent se) throws Exception {
      for (VapiConnectionManager manager : _connectionManagerByHost.values()) {
         manager.sessionEnded(se);
      }
   }

   private VapiConnectionManager createVapiConnectionManagerForHost(String hostname) {
      URI endpoint = getEndpoint(hostname);
      if (endpoint == null) {
         _logger.debug(String.format("Unable to find endpoint of type '%s' on host '%s'.",
                                 _endpointType.toString(), hostname));
         return null;
      }

      // set up session info
      VapiConnectionAuthenticationStrategy authenticationStrategy =
            _authnStrategyFactory.createAuthenticationStrategy(endpoint);

      VapiConnectionControl connectionControl =
            _controlFactory.getControlForEndpoint(hostname);
      return new StaticEndpointVapiConnectionManager(endpoint,
            _ksService, _asyncCallExecutor, authenticationStrategy, connectionControl);
   }

   /**
    * The volatile read without the lock avoids synchronization once the map is set. A CM fault
    * leaves it null, this returns null, and the next call tries CM again.
    */
   private URI getEndpoint(String host) {
      if (_endpointByHost == null) {
         retrieveEndpoints();
      }
      if (_endpointByHost == null) {
         return null;
      }
      return _endpointByHost.get(host);
   }

   private synchronized void retrieveEndpoints() {
      if (_endpointByHost == null) {
         ServiceInfo[] services = null;
         try {
            services = retrieveServices();
            // A null answer is cached as an empty map, so CM is not asked again for later hosts.
            if (services == null) {
               services = new ServiceInfo[0];
            }
         } catch (ComponentManagerFault fault) {
            _logger.error("Could not retrieve services from CM", fault);
            return;
         }

         Map<String, URI> endpoints = new HashMap<String, URI>();
         for (ServiceInfo service: services) {
            if (service.getServiceEndPoints().length > 1) {
               _logger.warn("Found more than one endpoint of type on host.");
            }
            // Assumes each service lists at least one endpoint; only the first is used.
            URI endpoint = service.getServiceEndPoints()[0].getUrl();
            // Keyed by the host part of the endpoint URL, so lookups must pass that host name.
            // When two services share a host, the later one replaces the earlier.
            endpoints.put(endpoint.getHost(), endpoint);
         }
         // Published only after the map is complete, so readers never see a partial map.
         _endpointByHost = endpoints;
      }
   }

   private ServiceInfo[] retrieveServices() throws ComponentManagerFault {
      SearchCriteria searchCriteria = new SearchCriteriaImpl();
      searchCriteria.setServiceType(new ServiceTypeImpl(
            _endpointType.getProductId(), _endpointType.getServiceTypeId()));
      searchCriteria.setEndPointType(new ServiceEndPointTypeImpl(
            _endpointType.getEndpointProtocolId(), _endpointType.getEndpointTypeId()));

      return _cmService.search(searchCriteria);
   }
}
