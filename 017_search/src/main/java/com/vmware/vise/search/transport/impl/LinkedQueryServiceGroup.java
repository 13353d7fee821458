package com.vmware.vise.search.transport.impl;

import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for abstracting the details about the
 * list of VC services capable of responding to query requests.
 * Standalone VC and VC linked group are the only topologies supported
 * by this class.
 */
public final class LinkedQueryServiceGroup {
   private static final Logger log = LoggerFactory.getLogger(LinkedQueryServiceGroup.class);

   /**
    * The head is the current service, and rotation moves it to the tail. Access goes through this
    * object's monitor.
    */
   private final Deque<VcService> _groupServices;
   /** set containing guids of all QS in the linked list */
   private final Set<String> _qsGuidsInGroup;
   private final String _startupServiceUrl;

   private LinkedQueryServiceGroup(Collection<VcService> services,
                                   String startupServiceUrl) {
      // copy the supplied services into a queue owned by this group
      _groupServices = new LinkedList<VcService>(services);
      // Fixed at construction and unmodifiable, so it is read without locking.
      _qsGuidsInGroup = Collections.unmodifiableSet(findQsGuidsInList(services));
      _startupServiceUrl = startupServiceUrl;
      log.trace("LinkedQueryServiceGroup.c-tor service = {} ; QS guids = {}",
                _groupServices, _qsGuidsInGroup);
   }

   /**
    * @return service currently at the head of the group.
    */
   public synchronized VcService getCurrentService() {
      return _groupServices.peek();
   }

   /**
    * Rotates to the service following {@code currentService}.
    * If another caller has already rotated away from {@code currentService},
    * the current head is returned without rotating again.
    * @param currentService the current service
    * @return the service now at the head of the group
    */
   public synchronized VcService nextService(final VcService currentService) {
      Validate.notNull(currentService);
      if (currentService != _groupServices.peek()) {
         // another caller already switched to the next service
         return _groupServices.peek();
      }
      
      // switch to next QS
      _groupServices.add(_groupServices.remove());
      return _groupServices.peek();
   }

   public Set<String> getQueryServiceGuidsInGroup() {
      return _qsGuidsInGroup;
   }

   public String getStartupServiceUrl() {
      return _startupServiceUrl;
   }

   public synchronized boolean containsService(VcService vcService) {
      Validate.notNull(vcService);

      return _groupServices.contains(vcService);
   }

   public static LinkedQueryServiceGroup createForLinkedGroup(final LinkedVcGroup vcGroup) {
      final Collection<VcService> groupVcs = vcGroup.getVcServices();
      // An empty group fails fast. A missing startup VC appears as "???" in the message.
      if (groupVcs.isEmpty()) {
         final VcService startupVc =
            vcGroup.getStartUpVcService();
         final String startupVcUrl =
            startupVc != null ? startupVc.getServiceUrl() : "???";
         throw new IllegalStateException(LinkedVcGroup.class.getSimpleName() + " " + startupVcUrl +
                                    " doesn't contain any active VC services. Check the log to find out the reason.");
      }

      // The startup URL comes from the startup VC, which need not be in groupVcs.
      return new LinkedQueryServiceGroup(groupVcs,
                                         QueryServiceUtil.getUri(vcGroup.getStartUpVcService()));
   }

   /**
    * A one-element group always returns the same service from nextService.
    */
   public static LinkedQueryServiceGroup createForStandalone(final VcService vcService) {
      return new LinkedQueryServiceGroup(Collections.singleton(vcService),
                                         QueryServiceUtil.getUri(vcService));
   }

   /**
    * Collects the instanceUuid of IS endpoints whose VC guid matches the reporting VC, so
    * endpoints a VC lists for other VCs are skipped. ObjectUtils.equals treats two nulls as equal.
    */
   private static Set<String> findQsGuidsInList(Collection<VcService> vcGroup) {
      final Set<String> qsGuids = new HashSet<String>();
      for (VcService vcservice : vcGroup) {
         final String vcGuid = vcservice.getServiceGuid();
         final ServiceEndpointEx[] endpoints = vcservice.getServiceEndPoints();
         for (ServiceEndpointEx serviceEndpoint : endpoints) {
            if (serviceEndpoint.getServiceEndpointType() == ServiceEndpointType.IS &&
                ObjectUtils.equals(serviceEndpoint.getVcGuid(), vcGuid)) {
               qsGuids.add(serviceEndpoint.instanceUuid);
            }
         }
      }
      return qsGuids;
   }
}
