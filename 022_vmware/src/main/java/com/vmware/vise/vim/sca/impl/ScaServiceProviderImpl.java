package com.vmware.vise.vim.sca.impl;

import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.ServiceType;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vim.binding.sca.ServiceInstance;
import com.vmware.vim.binding.sca.version.version1;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.exception.VmodlAlreadyLoadedException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.commons.vmomi.ClientWithSharedHttpConfig;
import com.vmware.vise.vim.commons.vmomi.OpIdAwareClientFactory;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.sca.ScaService;
import com.vmware.vise.vim.sca.ScaServiceProvider;
import com.vmware.vise.vim.sca.impl.security.SessionTokenSignInfoImpl;
import com.vmware.vise.vim.sca.impl.security.SolutionUserSignInfoImpl;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vise.vim.security.sso.impl.NgcSolutionUser;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.utils.URIBuilder;

/**
 * <h1>ScaServiceProviderImpl</h1>
 * <p>
 * This class provides implementation for {@link ScaServiceProvider} service.
 * <p>
 * Caches per-session SCA stubs within the HTTP session so that
 * <ul>
 * <li>SCA items only need to be retrieved once per session</li>
 * <li>Connects to SCA as the user being proxied</li>
 * </ul>
 *
 */
public class ScaServiceProviderImpl
      implements ScaServiceProvider, UserSessionListener {
   private static final Log _logger =
      LogFactory.getLog(ScaServiceProviderImpl.class);

   /**
    * Session attribute holding a map from host to this user's ScaService.
    */
   private static final String SCA_SERVICE_SESSION_KEY =
         "scaServiceSessionKey";
   private static final String SCA_SERVICE_SCHEME = "https";
   private static final String SCA_SERVICE_PATH = "/sca/sdk";
   /**
    * Session attribute holding a map from lowercased host to the endpoint URI recorded in
    * sessionStarted.
    */
   private static final String SCA_ENDPOINTS_BY_MACHINE_SESSION_KEY =
         "scaEndpointsByMachine";

   // Cache of ScaService objects for the solution user - shared across
   // all sessions.
   private static final Map<String, ScaService> _solutionScaService =
         Collections.synchronizedMap(new HashMap<String, ScaService>());

   private final SsoService _ssoService;
   private final NgcSolutionUser _solutionUser;
   private final SharedHttpConfigPool _httpConfigPool;
   private final ComponentManagerService _cmService;

   public ScaServiceProviderImpl(SsoService ssoService,
         NgcSolutionUser solutionUser, SharedHttpConfigPool httpConfigPool,
         ComponentManagerService cmService) {
      ValidationUtil.paramsNotNull(ssoService, solutionUser, httpConfigPool);
      _ssoService = ssoService;
      _solutionUser = solutionUser;
      _httpConfigPool = httpConfigPool;
      _cmService = cmService;

      _logger.info("instantiated");
   }

   public void init() {
      initializeVmodlContext();
   }

   /**
    * Loads the VMODL type metadata for the sca binding package, so that the type map can resolve
    * the types used by ScaServiceImpl.
    */
   private void initializeVmodlContext() {
      Class<?> vmodlClass = ServiceInstance.class;

      // because VmodlContext is created once per app domain it is
      // safe to return if the type map already contains the class
      if (VmodlTypeMap.Factory.getTypeMap().getVmodlType(vmodlClass) != null) {
         return;
      }

      // otherwise, we need to initialize the type map for the vmodl package we
      // want.

      // use the classloader of the plugin jar
      ClassLoader vmodlContextClassLoader = getClass().getClassLoader();

      // set the CCL to the classloader of the jar file so that the
      // VmodlContext can load the vmodl package.
      Thread currentThread = Thread.currentThread();
      ClassLoader ccl = currentThread.getContextClassLoader();
      // initContext loads the package through the context class loader. The finally block restores
      // the caller's loader even if loading throws.
      currentThread.setContextClassLoader(vmodlContextClassLoader);
      String vmodlPackage = vmodlClass.getPackage().getName();
      try {
         // Another caller may finish loading between the check above and this point. That case
         // ends here as VmodlAlreadyLoadedException.
         VmodlContext.initContext(new String[]{vmodlPackage});
      } catch (VmodlAlreadyLoadedException e) {
         // vmdl type metadata already loaded in this context no further
         // work is required
      } finally {
         currentThread.setContextClassLoader(ccl);
      }
   }

   public ScaService getService(String scaHost) throws URISyntaxException {
      // A bare host string goes into the host part of the URI.
      return getService(new URIBuilder().setHost(scaHost).build());
   }

   public ScaService getService(URI serviceUri) {
      URI scaServiceEndpoint = getScaServiceEndpoint(serviceUri);

      // First, check if ScaService object has already been cached in
      // the http session
      Map<String, ScaService> scaEndpointsInSession =
            (Map<String, ScaService>)SessionUtil.getData(
                  SCA_SERVICE_SESSION_KEY);
      // Both caches are keyed by host only, so any two URIs naming the same host share one
      // ScaService.
      if (scaEndpointsInSession != null &&
            scaEndpointsInSession.containsKey(scaServiceEndpoint.getHost())) {
         return scaEndpointsInSession.get(scaServiceEndpoint.getHost());
      }

      // Otherwise, create it in a synchronized method; the check above
      // avoids synchronizing when the object is already cached.
      return getServiceSynchronized(scaServiceEndpoint);
   }

   /**
    * Synchronized on this provider. The session map is checked again because another thread may
    * have created the entry while this one waited for the lock.
    */
   private synchronized ScaService getServiceSynchronized(
         URI scaServiceEndpoint) {
      // First, check if ScaService object has already been cached in
      // the http session
      Map<String, ScaService> scaEndpointsInSession =
            (Map<String, ScaService>)SessionUtil.getData(
                  SCA_SERVICE_SESSION_KEY);
      if (scaEndpointsInSession != null &&
            scaEndpointsInSession.containsKey(scaServiceEndpoint.getHost())) {
         return scaEndpointsInSession.get(scaServiceEndpoint.getHost());
      }

      // Create the map in the http session and cache the object
      if (scaEndpointsInSession == null) {
         scaEndpointsInSession = new HashMap<>();
         SessionUtil.setData(SCA_SERVICE_SESSION_KEY, scaEndpointsInSession);
      }

      Client client = createVmomiClient(scaServiceEndpoint);
      // The sign info is bound to this HTTP session's client id, so calls act as the session's
      // user.
      String clientId = SessionUtil.getClientId(SessionUtil.getHttpSession());
      ScaServiceImpl scaService = new ScaServiceImpl(client,
            new SessionTokenSignInfoImpl(_ssoService, clientId));
      scaEndpointsInSession.put(scaServiceEndpoint.getHost(), scaService);

      return scaService;
   }


   public ScaService getSolutionService(String scaHost)
         throws URISyntaxException {
      // The string is parsed as a whole URI. For "host1" the URI has no host, only the path
      // "host1", which getScaServiceEndpoint then uses as the host.
      return getSolutionService(new URI(scaHost));
   }

   public ScaService getSolutionService(URI serviceUri) {
      URI scaServiceEndpoint = getScaServiceEndpoint(serviceUri);

      // First, check if ScaService object has already been cached
      if (_solutionScaService.containsKey(scaServiceEndpoint.getHost())) {
         return _solutionScaService.get(scaServiceEndpoint.getHost());
      }

      // Otherwise, create it in a synchronized method; the check above
      // avoids synchronizing when the object is already cached.
      return getSolutionServiceSynchronized(scaServiceEndpoint);
   }

   private synchronized ScaService getSolutionServiceSynchronized(
         URI scaServiceEndpoint) {
      // First, check if ScaService object has already been cached
      if (_solutionScaService.containsKey(scaServiceEndpoint.getHost())) {
         return _solutionScaService.get(scaServiceEndpoint.getHost());
      }

      Client client = createVmomiClient(scaServiceEndpoint);
      // Signed as the solution user rather than as the session's user.
      ScaServiceImpl scaService = new ScaServiceImpl(client,
            new SolutionUserSignInfoImpl(_solutionUser));

      _solutionScaService.put(scaServiceEndpoint.getHost(), scaService);

      return scaService;
   }

   /**
    * Creates a vmomi client.
    */
   private Client createVmomiClient(URI scaUri) {
      String uriStr = scaUri.toString();
      HttpConfiguration httpConfig = _httpConfigPool.getHttpConfig(uriStr);
      HttpClientConfiguration config =
         HttpClientConfiguration.Factory.newInstance();
      config.setHttpConfiguration(httpConfig);
      // The client talks version1 of the sca binding.
      Client client = OpIdAwareClientFactory.createClient(scaUri,
         version1.class, config);

      // Return a Client wrapper using the shared http configuration, which
      // is shut down when the http session ends.
      return new ClientWithSharedHttpConfig(client, _httpConfigPool);
   }

   /**
    * This method extracts the host from the passed uri param. Then it constructs
    * a SCA endpoint, based on the host. If the host is null, the method tries
    * to use the path of the URL instead.
    *
    * @param uri
    *           - a {@link URI}
    * @return Returns a {@link URI} to the SCA endpoint.
    */
   private URI getScaServiceEndpoint(URI uri) {
      String host = uri.getHost();
      // For new URI("host1"), getHost() is null and getPath() is "host1".
      if (host == null) {
         // this can happen when the method is called with a hostname only
         host = uri.getPath();
      }
      // An endpoint recorded in the session takes precedence. If building the default URI fails,
      // the error is logged and null is returned.
      URI scaEndpoint = getEndpointByHost(host);
      if (scaEndpoint == null) {
         try {
            scaEndpoint = new URI(SCA_SERVICE_SCHEME, host, SCA_SERVICE_PATH, null);
         } catch (URISyntaxException exc) {
            _logger.error("Failed to construct SCA URI from " + uri.toString(), exc);
         }
      }
      return scaEndpoint;
   }

   private URI getEndpointByHost(String host) {
      HashMap<String, URI> endpoints =
         (HashMap<String, URI>)SessionUtil.getData(
               SCA_ENDPOINTS_BY_MACHINE_SESSION_KEY);
      if (endpoints == null) {
         return null;
      }
      // Keys were lowercased in sessionStarted, so the lookup ignores the case of the host.
      return endpoints.get(host.toLowerCase());
   }

   @Override
   public void sessionEnded(HttpSessionEvent sessionEvent) throws Exception {
      // The map is detached from the session first. Then each of its clients is shut down, so its
      // HTTP resources end with the session.
      Map<String, ScaService> scaEndpoints =
            (Map<String, ScaService>)SessionUtil.removeData(
               SCA_SERVICE_SESSION_KEY, sessionEvent.getSession());

      if (scaEndpoints == null || scaEndpoints.isEmpty()) {
         return;
      }

      Set<String> endpointIds = scaEndpoints.keySet();
      for (String endpointId : endpointIds) {
         ScaService scaSvc = scaEndpoints.get(endpointId);
         Client vmomiClient = scaSvc.getVmomiClient();
         vmomiClient.shutdown();
      }
      scaEndpoints.clear();
   }

   @Override
   public void sessionStarted(HttpSessionEvent event, Locale locale)
         throws Exception {
      // Record the available SCA endpoints in the session
      ServiceType type = new ServiceTypeImpl();
      // Asks the component manager for sca services that expose a vmomi endpoint.
      type.setProductId("com.vmware.cis");
      type.setTypeId("sca");
      ServiceEndPointTypeImpl epType =
            new ServiceEndPointTypeImpl("vmomi", "com.vmware.cis.sca");
      SearchCriteria search = new SearchCriteriaImpl();
      search.setServiceType(type);
      search.setEndPointType(epType);
      ServiceInfo[] endpoints = _cmService.search(search);

      HashMap<String, URI> data = new HashMap<String, URI>();
      if (endpoints != null) {
         for (ServiceInfo endpoint : endpoints) {
            // Only the first endpoint of each service is kept. A later service on the same host
            // overwrites an earlier one.
            URI uri = endpoint.getServiceEndPoints()[0].getUrl();
            data.put(uri.getHost().toLowerCase(), uri);
         }
      }
      SessionUtil.setData(SCA_ENDPOINTS_BY_MACHINE_SESSION_KEY, data);
   }
}
