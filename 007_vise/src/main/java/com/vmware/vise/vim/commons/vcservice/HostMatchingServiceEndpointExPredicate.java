package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Predicate implementation that filters a {@link ServiceEndpointEx} by
 * searching for a matching host.
 */
public class HostMatchingServiceEndpointExPredicate implements
      Predicate<ServiceEndpointEx> {

   /**
    * Null means the predicate matches nothing. It is never empty, because the constructors turn an
    * empty collection into null. The caller's collection is kept as is, not copied.
    */
   private final Collection<String> _hosts;

   /**
    * Creates a new instance of the predicate.
    *
    * In case the given hosts parameter is null or empty, the predicate
    * will return false on any service endpoint it is applied to.
    *
    * @param hosts The hosts to look for in the endpoints urls.
    */
   public HostMatchingServiceEndpointExPredicate(
         @Nullable Collection<String> hosts) {
      if (hosts != null && !hosts.isEmpty()) {
         _hosts = hosts;
      } else {
         _hosts = null;
      }
   }

   /**
    * Creates a new instance of the predicate.
    *
    * In case the given host parameter is null, the predicate
    * will return false on any service endpoint it is applied to.
    *
    * @param host The host to look for in the endpoints urls.
    */
   public HostMatchingServiceEndpointExPredicate(@Nullable String host) {
      if (host == null) {
         _hosts = null;
      } else {
         _hosts = Arrays.asList(host);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see com.google.common.base.Predicate#apply(java.lang.Object)
    */
   @Override
   public boolean apply(@Nullable ServiceEndpointEx serviceEndpoint) {
      if (serviceEndpoint == null || _hosts == null) {
         return false;
      }

      // The host was parsed once from the URL when the endpoint was built. It is null when that
      // parse failed, so such endpoints never match.
      String endpointHost = serviceEndpoint.getHost();
      if (endpointHost == null) {
         return false;
      }

      for (String host : _hosts) {
         // Comparison is exact and case-sensitive. A null entry in the collection never matches.
         if (endpointHost.equals(host)) {
            return true;
         }
      }

      return false;
   }

}
