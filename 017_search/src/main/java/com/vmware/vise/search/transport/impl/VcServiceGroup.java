package com.vmware.vise.search.transport.impl;

import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

/*
 * Some helper class that stores the vc services inside the linked vc group.
 */
final class VcServiceGroup {

   private final Queue<VcService> _groupServices;
   private final LinkedVcGroup _linkedGroup;
   private final boolean _isMultiVc;

   /**
    * Constructor. Validates the argument.
    * 
    * @param linkedVCGroup
    *           the linkedVcGroup associated with this object's group
    */
   VcServiceGroup(LinkedVcGroup linkedVCGroup) {
      ValidationUtil.paramsNotNull(linkedVCGroup);
      Collection<VcService> allServices = linkedVCGroup.getVcServices();
      // Rejecting an empty group keeps the queue non-empty for good, because rotation re-adds what
      // it removes. As a result, peek never returns null.
      if (allServices.isEmpty()) {
         VcService startupService = linkedVCGroup.getStartUpVcService();
         throw new IllegalArgumentException("The VC group doesn't contain any VC services"
                  + (startupService != null ? (": " + startupService.getServiceUrl()) : ""));
      }
      _linkedGroup = linkedVCGroup;
      // Own copy, so rotating never reorders the group's collection.
      _groupServices = new LinkedList<VcService>(allServices);
      // Fixed at construction. The queue's size never changes afterwards.
      _isMultiVc = _groupServices.size() > 1;
   }

   /**
    * @return the VC service that should be used for making a call that needs a
    *         multi-VC setting
    */
   synchronized VcService getCurrentService() {
      return _groupServices.peek();
   }

   /**
    * Returns the next VC service to the one specified as argument. The current
    * VC service where the call failed is removed from the top of the queue and
    * enqueued for the next call. The queue might already have been rotated by
    * another thread. This method rotates the group only if the specified
    * service is the current one; otherwise it returns the current service
    * without modifying the group.
    * 
    * @param lastVCService
    *           the last VC service the multiVC call failed on
    * @return the next VC service to invoke for a multiVC call
    */
   synchronized VcService rotateAndGetService(VcService lastVCService) {
      ValidationUtil.paramsNotNull(lastVCService);

      // in case the current multiVC call attempted on a group service
      // was invoked already
      if (lastVCService != _groupServices.peek()) {
         return _groupServices.peek();
      }
      // Moves the head to the tail. With a single service, the same service comes back.
      _groupServices.add(_groupServices.remove());
      return _groupServices.peek();
   }

   /**
    * @return the start-up VC service of the linked group
    */
   VcService getStartupVcService() {
      return _linkedGroup.getStartUpVcService();
   }

   /**
    * @return whether this {@code VcServiceGroup} is associated with a Multi-VC
    *         group
    */
   boolean isMultiVc() {
      return _isMultiVc;
   }
}
