/*
 * Lets VMOMI data adapters reuse the sessions of VcService instances held in a linked VC group
 * registry instead of logging in themselves. getAuthenticator searches the registry for a
 * VcService with an endpoint matching the requested service UUID. If it finds one, it wraps that
 * service in an authenticator whose login hands back a session over the same VcService; if not, it
 * returns null. Sessions read the cookie from the VcService connection info on every call, renew
 * it by calling through the VcService, and leave it open on logout.
 */
package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.internal.adapters.lookup.ServiceEndpointInfo;
import com.vmware.cis.data.internal.adapters.vmomi.VmomiAuthenticator;
import com.vmware.cis.data.internal.adapters.vmomi.VmomiAuthenticatorFactory;
import com.vmware.cis.data.internal.adapters.vmomi.VmomiSession;
import com.vmware.cis.data.internal.provider.AuthenticationTokenSource;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinkedVcGroupRegistryBasedVmomiAuthenticatorFactory implements
      VmomiAuthenticatorFactory {

   /**
    * The logger for this class.
    */
   private static final Logger _logger = LoggerFactory.getLogger(LinkedVcGroupRegistryBasedVmomiAuthenticatorFactory.class);

   /**
    * Searched again on every getAuthenticator call; no lookup result is kept between calls, so
    * registry changes show up on the next call.
    */
   private final LinkedVcGroupRegistry _vcRegistry;


   /**
    * VmomiAuthenticatorFactory implementation.
    *
    * @param vcRegistry
    *           the registry from which sessions are to be retrieved.
    */
   public LinkedVcGroupRegistryBasedVmomiAuthenticatorFactory(
         LinkedVcGroupRegistry vcRegistry) {

      assert vcRegistry != null;

      _vcRegistry = vcRegistry;
   }


   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.cis.data.internal.adapters.vmomi.VmomiAuthenticatorFactory
    * #getAuthenticator
    * (com.vmware.cis.data.internal.adapters.lookup.ServiceEndpointInfo)
    */
   @Override
   public VmomiAuthenticator getAuthenticator(ServiceEndpointInfo serviceInfo) {
      assert serviceInfo != null;
      VcService vcService = getVcServiceByServiceUuid(serviceInfo
            .getServiceUuid());
      if (vcService != null) {
         if (_logger.isDebugEnabled()) {
            _logger.debug(
                  "Reusing VC session for VC at '{}' with id '{}' "
                        + "from VcService [url = '{}', guid='{}', version='{}']",
                  serviceInfo.getUrl(),
                  serviceInfo.getServiceUuid(),
                  vcService.getServiceUrl(),
                  vcService.getServiceGuid(),
                  vcService.getServiceVersion());
         }

         // Each call builds a new authenticator, but all of them share the one VcService found for
         // this endpoint.
         return new VcServiceBasedVmomiAuthenticator(vcService);
      } else {
         _logger.debug("Creating own VC session because there is no VcService for VC at '{}' with id '{}'",
               serviceInfo.getUrl(), serviceInfo.getServiceUuid());
         // Null means no VcService session can be reused for this endpoint; the debug message
         // above says a session of its own is created instead.
         return null;
      }
   }


   /** Finds and returns a VcService by service UUID, or null if no such VcService exists */
   private VcService getVcServiceByServiceUuid(String serviceUuid) {
      assert serviceUuid != null;

      // Linear search over every group, service and endpoint; the first match wins, so if two
      // services match, iteration order of groups and services decides which is returned.
      for (LinkedVcGroup vcGroup : _vcRegistry.getLinkedVcGroups()) {
         for (VcService vcService : vcGroup.getVcServices()) {
            for (ServiceEndpointEx endpoint : vcService.getServiceEndPoints()) {
               // Both conditions must hold: the endpoint's instance UUID equals the requested one,
               // and the endpoint's VC GUID equals this service's own GUID, so an endpoint a
               // service lists under another VC's GUID does not select it.
               if (serviceUuid.equals(endpoint.getInstanceUuid())
                     && vcService.getServiceGuid().equals(
                           endpoint.getVcGuid())) {
                  return vcService;
               }
            }
         }
      }

      return null;
   }


   /**
    * VmomiAuthenticator implementation.
    */
   private static final class VcServiceBasedVmomiAuthenticator implements
         VmomiAuthenticator {

      private final VcService _vcService;


      /**
       * Constructor.
       *
       * @param vcService
       *           the VC service that provides sessions.
       */
      VcServiceBasedVmomiAuthenticator(VcService vcService) {
         assert vcService != null;
         _vcService = vcService;
      }


      @Override
      public VmomiSession login(AuthenticationTokenSource tokenSource) {
         // The token source is ignored; every session returned here reads the same cookie from the
         // shared VcService.
         return new VcServiceBasedVmomiSession(_vcService);
      }
   }


   /**
    * VmomiSession implementation.
    */
   private static final class VcServiceBasedVmomiSession implements
         VmomiSession {

      private final VcService _vcService;


      /**
       * Constructor.
       *
       * @param vcService
       *           the VC service that provides the session.
       */
      VcServiceBasedVmomiSession(VcService vcService) {
         assert vcService != null;

         _vcService = vcService;
      }


      @Override
      public String getSessionCookie() {
         // Read live rather than cached, so a renewal made through the VcService is seen at once;
         // a null cookie is reported as a closed session.
         String sessionCookie = _vcService.getConnectionInfo().getSessionCookie();
         if (sessionCookie == null) {
            throw new IllegalStateException("Session is closed");
         }

         return sessionCookie;
      }


      @Override
      public String renewSessionCookie(String expiredSessionCookie) {
         assert expiredSessionCookie != null;

         String sessionCookie = getSessionCookie();
         // A cookie that differs from the expired one means the VcService already renewed the
         // session, so it is returned without a server call.
         if (!sessionCookie.equals(expiredSessionCookie)) {
            _logger.debug("Detected renewed VC session for VC at '{}'",
                  _vcService.getServiceUrl());
            return sessionCookie;
         } else {
            // a call through the VC service makes it renew the expired session
            ManagedObjectReference mor = new ManagedObjectReference(
                  "ServiceInstance",
                  "ServiceInstance", null);
            ((ServiceInstance) _vcService.getManagedObject(mor)).currentTime();

            _logger.debug("Renewed expired VC session for VC at '{}'",
                  _vcService.getServiceUrl());

            // Read again after the currentTime call so the renewed cookie is returned; if it is
            // still null, getSessionCookie throws IllegalStateException.
            return getSessionCookie();
         }
      }


      /**
       * Nothing is closed, so other sessions over the same VcService keep their cookie after this
       * logout.
       */
      @Override
      public void logout() {
         // nop
      }
   }
}
