package com.vmware.vise.vim.commons.vcservice.impl;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * It is {@link Predicate}-based implementation that examines ServiceEndpointEx object
 * to be applicable for the combination of given {@code vcServices}.
 *
 * In particular, if endpoint is the server certificate of VC, check that VC's
 * service GUID equals to server certificate's instance GUID. If endpoint is the server
 * certificate of Inventory service, check that the service GUID equals the server
 * certificate's vc GUID.
 */
@ThreadSafe
class VcServiceRelatedEndpointPredicate implements Predicate<ServiceEndpointEx> {

   /**
    * This array has zero length, so one instance can be shared. toArray allocates a correctly
    * sized array from it.
    */
   private static final VcService[] EMPTY_VCSERVICE_ARRAY = new VcService[0];
   private final VcService[] _vcServices;

   /**
    * Create predicate with a varargs of {@code vcServices}
    */
   public VcServiceRelatedEndpointPredicate(@Nonnull VcService... vcServices) {
      Preconditions.checkArgument(vcServices != null, "vcServices is null");
      Preconditions.checkArgument(vcServices.length > 0, "vcServices is empty");
      // The varargs array is stored as given, without a copy. Later changes a caller makes to an
      // array it passed in change what this predicate matches.
      _vcServices = vcServices;
   }

   /**
    * Create predicate with a collection of {@code vcServices}
    */
   public VcServiceRelatedEndpointPredicate(
                             @Nonnull Collection<VcService> vcServices) {
      Preconditions.checkArgument(vcServices != null, "vcServices is null");
      Preconditions.checkArgument(vcServices.size() > 0, "vcServices is empty");
      // toArray takes a snapshot, so later changes to the collection do not affect this predicate.
      _vcServices = vcServices.toArray(EMPTY_VCSERVICE_ARRAY);
   }

   /**
    * Compatibility check is based on combination of endpoint's
    * serviceEndpointType, instanceUuid and vcGuid values.
    *
    * In particular
    *    - if endpoint is Server certificate of VC, then check that
    *      VC's service GUID equals to server certificate's instance GUID
    *    - if endpoint is Server certificate of Inventory service,
    *      then check that the service GUID equals server certificate's
    *      VC GUID
    *    - otherwise the endpoint is not applicable
    *
    * @param endpoint - endpoint to be tested for applicability
    */
   @Override
   public boolean apply(@Nullable ServiceEndpointEx endpoint) {
      if (endpoint == null) {
         return false;
      }

      final ServiceEndpointType seType = endpoint.getServiceEndpointType();
      // One matching service is enough. Services with a null GUID never match. Endpoint types
      // other than VC and IS always give false.
      for (final VcService vcService : _vcServices) {
         final String serviceGuid = vcService.getServiceGuid();
         if (serviceGuid != null) {
            // VC endpoints are matched by instance UUID and IS endpoints by VC GUID. The same
            // service GUID is compared against a different field for each type.
            if (seType == ServiceEndpointType.VC &&
                serviceGuid.equals(endpoint.getInstanceUuid())) {
               return true;
            } else if (seType == ServiceEndpointType.IS &&
                       serviceGuid.equals(endpoint.getVcGuid())) {
               return true;
            }
         }
      }

      return false;
   }
}
