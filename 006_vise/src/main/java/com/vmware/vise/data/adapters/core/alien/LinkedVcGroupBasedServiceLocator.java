/*
 * Maps the VC services of one linked group to service endpoints for the data provider client. For
 * the data provider or VIM endpoint types, findServiceEndpoints builds one endpoint per VC service
 * on each call; other types get an empty list, and the other arguments are only logged. Each
 * endpoint comes from the VcService's own endpoint whose instance UUID equals its service GUID,
 * with a trust store made from that endpoint's certificate. If any VC service lacks such an
 * endpoint or a certificate, the whole lookup throws IllegalArgumentException.
 */
package com.vmware.vise.data.adapters.core.alien;

import com.vmware.cis.data.internal.adapters.lookup.KeyStoreMaker;
import com.vmware.cis.data.internal.adapters.lookup.ServiceEndpointInfo;
import com.vmware.cis.data.internal.adapters.lookup.ServiceLocator;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint locator for VC services that come from a LinkedVcGroup.
 *
 */
final class LinkedVcGroupBasedServiceLocator implements ServiceLocator {

   private static final Logger _logger =
         LoggerFactory.getLogger(LinkedVcGroupBasedServiceLocator.class);

   private static final String ENDPOINT_DATA_PROVIDER =
         "com.vmware.cis.data.provider";
   private static final String ENDPOINT_VIM =
         "com.vmware.vim";
   private static final String PROTOCOL_VMOMI =
         "vmomi";
   private static final String PROVIDER_TYPE_VC =
         "com.vmware.cis:vcenterserver";


   /**
    * The VC services of the linked group. Their endpoints are reported
    * under the known data provider endpoint type.
    */
   private final Collection<VcService> _vcServices;


   LinkedVcGroupBasedServiceLocator(Collection<VcService> vcServices) {
      assert vcServices != null;
      _vcServices = vcServices;
   }

   @Override
   public Collection<ServiceEndpointInfo> findServiceEndpoints(
         String productId, String serviceType, String endpointType, String endpointProtocol)
   {
      // Only the data provider and VIM endpoint types are served; others get no endpoints.
      Collection<ServiceEndpointInfo> endpoints = Collections.emptyList();
      if (ENDPOINT_DATA_PROVIDER.equals(endpointType) ||
          ENDPOINT_VIM.equals(endpointType))
      {
         // Endpoints and trust stores are rebuilt from the VC services on every call, and an
         // IllegalArgumentException from any single VC service reaches the caller.
         endpoints = getVcEndpoints(_vcServices);
      }

      if (_logger.isTraceEnabled()) {
         // Only the number of endpoints is logged, not their contents.
         _logger.trace("Endpoints with productId={} serviceType={} endpointType={} endpointProtocol={} : {}",
               productId, serviceType, endpointType, endpointProtocol, endpoints.size());
      }
      return endpoints;
   }


   private static Collection<ServiceEndpointInfo> getVcEndpoints(Collection<VcService> vcServices) {
      assert vcServices != null;

      List<ServiceEndpointInfo> endpoints = new ArrayList<>(vcServices.size());
      for (VcService vcService : vcServices) {
         endpoints.add(getVcEndpointInfo(vcService));
      }
      // One entry per VC service, in the collection's iteration order; callers cannot modify it.
      return Collections.unmodifiableList(endpoints);
   }

   private static ServiceEndpointInfo getVcEndpointInfo(VcService vcService) {
      assert vcService != null;

      ServiceEndpointEx vcEndpointEx = getVcEndpointEx(vcService);
      // Without a certificate no trust store can be built, so the lookup fails instead of
      // returning an endpoint that could not be verified.
      if (vcEndpointEx.getCertificate() == null) {
         throw new IllegalArgumentException(
               String.format("Alien VcService for '%s' has no SSL certificate for endpoint: %s",
                     vcService.getServiceUrl(), vcEndpointEx));
      }

      KeyStore trustStore = KeyStoreMaker.fromTrustedCertificates(
            new String[] { vcEndpointEx.getCertificate() });

      // This equals the VC service GUID, because getVcEndpointEx selects the endpoint by that
      // match.
      String vcInstanceId = vcEndpointEx.getInstanceUuid();

      // The endpoint type is always reported as the data provider type with the vmomi protocol,
      // even when the VIM type was requested.
      return new ServiceEndpointInfo(
            PROVIDER_TYPE_VC,
            URI.create(vcService.getServiceUrl()),
            vcService.getServiceGuid(),
            trustStore,
            ENDPOINT_DATA_PROVIDER,
            PROTOCOL_VMOMI,
            vcInstanceId);
   }

   private static ServiceEndpointEx getVcEndpointEx(VcService vcService) {
      assert vcService != null;
      assert vcService.getServiceGuid() != null;

      String vcGuid = vcService.getServiceGuid();
      for (ServiceEndpointEx endpointEx : vcService.getServiceEndPoints()) {
         // Takes the first endpoint whose instance UUID matches the service GUID; a VcService
         // listing endpoints for two instances yields only the one for its own GUID.
         if (vcGuid.equals(endpointEx.getInstanceUuid())) {
            return endpointEx;
         }
      }

      // All endpoints are logged before throwing, so the mismatch between GUID and instance UUIDs
      // can be seen.
      _logger.error("Could not find VC among the endpoints of alien VcService for '{}': {}",
            vcService.getServiceUrl(), Arrays.toString(vcService.getServiceEndPoints()));
      throw new IllegalArgumentException(
            "Could not find VC among the endpoints of alien VcService for " +
            vcService.getServiceUrl());
   }
}
