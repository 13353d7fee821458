package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.binding.vim.version.internal.version6;
import com.vmware.vim.binding.vim.version.internal.version7;
import com.vmware.vim.binding.vim.version.internal.version8;
import com.vmware.vim.binding.vim.version.internal.version9;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.http.HttpClient;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import javax.servlet.http.HttpSession;

/**
 * Static helpers for looking up endpoints, names, thumbprints and versions of registered VC
 * services.
 */
public class VcServiceUtil {

   /**
    * OPS server product line id.
    */
   private static final String PRODUCT_ID_CLASSIC_ESX = "esx";

   /**
    * Embedded ESX server product line id.
    */
   private static final String PRODUCT_ID_EMBEDDED_ESX = "embeddedEsx";

   /**
    * Gets the base URL of the VIM server for which this {@link VcService} is
    * related.
    * 
    * @return the URL as a String.
    */
   public static String getServiceUrl(VcService service) {
      String url = service.getServiceUrl();

      // Strip away '/sdk' from the url.
      int index = url.lastIndexOf("/sdk");

      if (index == -1) {
         return url;
      }

      // Cuts at the last "/sdk" and drops everything after it: "/a/sdk/b" becomes "/a". A URL
      // without "/sdk" is returned unchanged.
      return url.substring(0, index);
   }

   /**
    * Gets an HTTP client including the thumbprint-verifying SSL socket factory
    * to be used for making requests to the {@link VcService}.
    * 
    * @param service
    *           for which to create the {@link HttpClient}.
    * @return the HttpClient instance
    */
   public static HttpClient getSslSecuredHttpClient(VcService service) {
      // Trusts only the single thumbprint currently registered on the service.
      return SslUtil.getHttpClient(service.getThumbprint());
   }

   /**
    * Gets the Service Endpoint of a VIM server for
    * which this {@link VcService} is related. The VIM service endpoints are
    * utilized for building a connection to another vCenter server.
    * <p>
    * Note that the calls to
    * {@link com.vmware.vise.vim.commons.vcservice.
    * VcService#fetchServiceEndpoints()} are throttled by the system i.e. it
    * will not contact the server if the time elapsed since the last call has
    * been less than a given time interval. In this case, the cached endpoint
    * value is returned.
    * 
    * @param serviceId
    *           - The service identifier
    * @return {@link ServiceEndpoint}
    */
   public static ServiceEndpoint getServiceEndpoint(String serviceId) {
      // Defaults to the vimApi protocol and a null session.
      return getServiceEndpoint(serviceId, ServiceProtocol.vimApi, null);
   }

   /**
    * Gets the Service Endpoint for the specified VIM server and protocol.  
    * The VIM service endpoints are utilized for building a connection to 
    * another vCenter server.
    * <p>
    * Note that the calls to
    * {@link com.vmware.vise.vim.commons.vcservice.
    * VcService#fetchServiceEndpoints()} are throttled by the system i.e. it
    * will not contact the server if the time elapsed since the last call has
    * been less than a given time interval. In this case, the cached endpoint
    * value is returned.
    * 
    * @param serviceId
    *           - The service identifier
    * @param protocol
    *           - The service protocol.           
    * @param session
    *           - The HTTP session
    * @return {@link ServiceEndpoint}
    */
   public static ServiceEndpoint getServiceEndpoint(String serviceId, ServiceProtocol protocol, HttpSession session) {
      
      // Get the service group to which the vcServiceId belongs.
      LinkedVcGroup linkedVcGroup = VimSessionUtil.getLinkedVcGroupRegistry(session)
            .getLinkedGroupByServiceUuid(serviceId);

      // An id that belongs to no linked group yields null rather than an exception; getServiceName
      // passes this null on.
      if (linkedVcGroup == null) {
         return null;
      }

      /*
       * fetchServiceEndpoints call is expensive and thus is throttled by the
       * client boot application i.e. it will not contact the server if the time
       * elapsed since the last call has been less than a given time interval.
       * In this case, the cached endpoint value will be returned. Plugins
       * should always rely on this method for getting the latest endpoints list
       * of the related service.
       */
      return linkedVcGroup.getServiceEndpoint(serviceId, protocol);
   }

   /**
    * Gets a {@link ServiceEndpoint} having a matching instance UUID. 
    * @throws Exception if the service UUID has no matching endpoint. The 
    * exception will be the localized exception for client.     
    */
   private static ServiceEndpoint getServiceEndpoint(String serviceUuid,
         ServiceEndpoint[] endpoints) throws Exception {

      // The first endpoint with a matching instance UUID wins if there are duplicates. A null
      // array or a null instanceUuid throws NullPointerException.
      for (ServiceEndpoint endpoint : endpoints) {
         if (endpoint.instanceUuid.equals(serviceUuid)) {
            return endpoint;
         }
      }

      // the call above should always find a matching endpoint by construction
      throw MixedUtil.getRuntimeFault(String.format(
            MixedUtil.getLocalizedString("error.serverNotFound"), serviceUuid));
   }

   /**
    * Gets the Name of a VIM server for which this {@link VcService} is related.
    * 
    * <p>
    * Note that the calls to
    * {@link com.vmware.vise.vim.commons.vcservice.
    * VcService#fetchServiceEndpoints()} are throttled by the system i.e. it
    * will not contact the server if the time elapsed since the last call has
    * been less than a given time interval. In this case, the cached endpoint
    * value is returned.
    * 
    * @param serviceId
    *           - The service identifier
    * @return {@link String}
    */
   public static String getServiceName(String serviceId) {
      ServiceEndpoint se = getServiceEndpoint(serviceId);
      return se != null ? se.instanceName : null;
   }

   /**
    * Retrieves the current SSL certificate thumbprint of the VC Service
    * referenced by this wrapper. If a new (different) thumbprint is returned,
    * this should be registered in the {@link VcService}, so that its clients
    * (e.g. the plugins for this vCenter server) are able to connect from now
    * on, without getting SSL errors.
    * 
    * @return new thumbprint if there is one, otherwise - the already registered
    *         one.
    * @throws Exception
    *            if the retrieval is impossible.
    */
   public static String fetchServiceThumbprint(String serviceId) throws Exception {
      // The result is never null, because fetchServiceEndpoint throws when no endpoint matches.
      ServiceEndpoint se = fetchServiceEndpoint(serviceId);
      return se.sslThumbprint;
   }

   /**
    * Perform service discovery on the VC service and obtain information for it.
    * Since the call is costly, it is advisable to cache the result not to 
    * perform discovery each time such information is needed. The result can be 
    * refreshed asynchronously every now and then or when connectivity issues 
    * are detected in order to verify that it is up-to-date. 
    * @param serviceId
    * @return {@link ServiceEndpoint}
    * @throws Exception 
    *           if the information retrieval is impossible.
    */
   public static ServiceEndpoint fetchServiceEndpoint(String serviceId) throws Exception {
      // A null session is passed on to VimSessionUtil.getService.
      return fetchServiceEndpoint(serviceId, null);
   }

   /**
    * Performs service discovery on the VC service and obtains information for it.
    * Since the call is costly, it is advisable to cache the result not to 
    * perform discovery each time such information is needed. The result can be 
    * refreshed asynchronously every now and then or when connectivity issues 
    * are detected in order to verify that it is up-to-date. 
    * 
    * @param vcServiceId - id of the referenced VC service
    * @param session - used for retrieving a reference to the respective VC 
    * service object for the vcServiceId
    * @return the service endpoint.
    * @throws Exception if the information retrieval is impossible.
    */
   private static ServiceEndpoint fetchServiceEndpoint(String vcServiceId, HttpSession session)
         throws Exception {
      VcService service = VimSessionUtil.getService(vcServiceId, session);
      // Each call goes to the service, unlike getServiceEndpoint, which reads from the linked
      // group.
      ServiceEndpoint[] endpoints = service.fetchServiceEndpoints();

      return getServiceEndpoint(vcServiceId, endpoints);
   }

   /**
    * Gets all service endpoints for the VC service referenced by the wrapper.
    * Since the call is costly, it is advisable to cache the result not to 
    * perform discovery each time such information is needed. The result can be 
    * refreshed asynchronously every now and then or when connectivity issues 
    * are detected in order to verify that it is up-to-date. 
    * @param vcService - the VC service reference wrapper
    * @return {@link ServiceEndpoint} namespace
    */
   public static ServiceEndpoint[] fetchServiceEndpoints(VcService vcService) {
      return vcService.fetchServiceEndpoints();
   }

   /**
    * Checks if the specified host is an Esx. (OPS or embedded Esx)
    * 
    * @param aboutInfo
    *           - The host about info
    * @return True if the info is from Esx server, false if not.
    */
   public static boolean isEsxServer(AboutInfo aboutInfo) {
      // A missing about info counts as "not ESX" rather than failing.
      if (aboutInfo == null) {
         return false;
      }

      // The match is exact and case-sensitive; a null productLineId throws NullPointerException.
      return aboutInfo.productLineId.equals(PRODUCT_ID_CLASSIC_ESX)
            || aboutInfo.productLineId.equals(PRODUCT_ID_EMBEDDED_ESX);
   }

   /**
    * Acquire a session ticket for the given VIM server endpoint. This session
    * ticket may be used for UI pass through or MOB access.
    * 
    * @param vcService - the VC service reference wrapper
    * @param serviceEndpoint - endpoint of the VIM server for which the ticket
    *           will grant access.
    * @return the ticket
    * @throws Exception
    *            if ticket request fails.
    */
   public static String acquireSessionTicket(VcService vcService, ServiceEndpoint serviceEndpoint)
         throws Exception {
      // The service is checked before the endpoint, so when both are null the service error is
      // reported.
      if (vcService == null) {
         throw new IllegalArgumentException(
               MixedUtil.getLocalizedString("error.nullService"));
      }
      if (serviceEndpoint == null) {
         throw new IllegalArgumentException(
               MixedUtil.getLocalizedString("error.nullEndpoint"));
      }
      ManagedObjectReference sessionManagerRef = vcService
            .getServiceInstanceContent().getSessionManager();
      SessionManager sessionManager = (SessionManager) ManagedObjectUtil
            .getManagedObject(sessionManagerRef);
      // The ticket grants access only to the server identified by this endpoint's key.
      return sessionManager.acquireSessionTicket(serviceEndpoint.getKey());
   }

   /**
    * Check if the VC instance is MN next or later.
    * @param vcServiceId - id of a VC service registered in the client
    * @return - the check result.
    */
   public static boolean isMNnextVcOrLater(String vcServiceId) {
      String versionStr = getVersion(vcServiceId);
      Version version = new Version(versionStr);

      // The bound is inclusive: version 5.1.0 itself counts.
      return version.compareTo(new Version("5.1.0")) >= 0;
   }

   /**
    * Check if OP (Opus) is supported by the given VC instance.
    * @param vcServiceId - id of a VC service registered in the client
    */
   public static boolean isOPVcOrLater(String vcServiceId) {
      String versionStr = getVersion(vcServiceId);
      Version ver = new Version(versionStr);
      // Fails with IllegalArgumentException from getVersion when the id is empty or unknown.
      return isOPVcOrLater(ver);
   }

   /**
    * Check if OP (Opus) is supported by the given VC version.
    * @param version for checking 
    * @throws IllegalArgumentException if passed {@code version} is null
    */
   public static boolean isOPVcOrLater(Version version) {
      if (version == null) {
         throw new IllegalArgumentException("Invalid vc service version.");
      }
      // The bound is inclusive: 5.5.0 and later return true.
      return version.compareTo(new Version("5.5.0")) >= 0;
   }

   /**
    * Check if the VC instance is a MN version .
    * @param vcServiceId - id of a VC service registered in the client
    * @return - the check result.
    */
   public static boolean isMNVc(String vcServiceId) {
      Version version = new Version(getVersion(vcServiceId));

      // The range is half-open, [5.0.0, 5.1.0): a 5.0.x version is true and 5.1.0 is false.
      return version.compareTo(new Version("5.0.0")) >= 0 &&
            version.compareTo(new Version("5.1.0")) < 0;
   }

   /**
    * The internal stable VMODL versions, oldest first, and the first VC release of each.
    */
   private static final Class<?>[] STABLE_VMODL_VERSIONS = {
      version6.class, version7.class, version8.class, version9.class, version10.class };
   private static final String[] STABLE_VMODL_VERSION_RELEASES = {
      "4.1.0", "5.0.0", "5.1.0", "5.5.0", "6.0.0" };

   /**
    * The internal stable VMODL version of a VC version ("5.5.0"): that of the newest release the
    * version has reached; null for a null version or one older than all known releases.
    */
   public static Class<?> determineInternalStableVmodlVersionByStringVersion(String versionStr) {
      if (StringUtil.isNullOrEmpty(versionStr)) {
         return null;
      }
      Version version = new Version(versionStr);
      Class<?> result = null;
      for (int i = 0; i < STABLE_VMODL_VERSIONS.length; i++) {
         if (version.compareTo(new Version(STABLE_VMODL_VERSION_RELEASES[i])) >= 0) {
            result = STABLE_VMODL_VERSIONS[i];
         }
      }
      return result;
   }

   /**
    * The greatest known internal stable VMODL version of the VC, from its version string; null
    * when the string is not known.
    */
   public static Class<?> determineGreatestKnownStableInternalVcVmodlVersion(String serviceUrl,
         SSLConfigurationProvider sslConfigurationProvider, String thumbprint,
         String versionStr) {
      return determineInternalStableVmodlVersionByStringVersion(versionStr);
   }

   /**
    * Whether two VMODL versions belong to the same VC release.
    */
   public static boolean areVersionsInSameRelease(Class<?> version1, Class<?> version2) {
      return version1 != null && version1.equals(version2);
   }

   /**
    * Whether the VMODL version is that of OP (5.5) or later.
    */
   public static boolean isOPVcOrLater(Class<?> vmodlVersion) {
      int index = java.util.Arrays.asList(STABLE_VMODL_VERSIONS).indexOf(vmodlVersion);
      return index >= java.util.Arrays.asList(STABLE_VMODL_VERSIONS).indexOf(version9.class);
   }

   /**
    * Whether the VC version is 6.0 or later.
    */
   public static boolean is60VcOrLater(Version version) {
      return version.compareTo(new Version("6.0.0")) >= 0;
   }

   /**
    * Whether the VC of the service id is the 2014 release (6.0) or later.
    */
   public static boolean is2014VcOrLater(String vcServiceId) {
      return is60VcOrLater(new Version(getVersion(vcServiceId)));
   }

   /**
    * Whether the VC of the service id is 6.5 or later.
    */
   public static boolean is65VcOrLaterByServerGuid(String vcServiceId) {
      return new Version(getVersion(vcServiceId)).compareTo(new Version("6.5.0")) >= 0;
   }

   /**
    * Whether the VC version string is 6.0 or later.
    */
   public static boolean is60VcOrLaterByVersion(String versionStr) {
      return is60VcOrLater(new Version(versionStr));
   }

   /**
    * Whether the VC version is MN next (5.1) or later.
    */
   public static boolean isMNNextVcOrLater(Version version) {
      return version.compareTo(new Version("5.1.0")) >= 0;
   }

   /**
    * A login spec for the VC of the server: its URL, VMODL version, trust anchor and endpoints.
    */
   public static LoginSpec createVcLoginSpec(ServerInfoEx server) {
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = server.serviceUrl;
      spec.vmodlVersion = server.vmodlVersion;
      spec.sslTrustAnchor = server.sslTrustAnchor;
      spec.endpoints = server.endpoints;
      return spec;
   }

   /*
    * Gets the version for a VC service reference wrapper
    */
   private static String getVersion(String vcServiceId) {
      String versionStr = null;
      VcService vcService = null;

      // Short-circuit evaluation means the lookup runs only for a non-empty id; an empty id and an
      // unknown id give the same exception.
      if (StringUtil.isNullOrEmpty(vcServiceId)
            || (vcService = VimSessionUtil.getService(vcServiceId)) == null) {
         throw new IllegalArgumentException("Invalid guid, no matching VcService found.");
      }

      versionStr = vcService.getServiceVersion();

      return versionStr;
   }
}
