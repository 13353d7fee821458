package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Predicate implementation that filters a {@link ServiceEndpointEx} by
 * searching for a matching url.
 */
public class UrlMatchingServiceEndpointExPredicate implements
      Predicate<ServiceEndpointEx> {

   /**
    * Null means the predicate matches nothing. It is never empty, because the constructors turn an
    * empty collection into null. The caller's collection is kept as is, not copied.
    */
   private final Collection<String> _urls;

   /**
    * Creates a new instance of the predicate.
    *
    * In case the given urls parameter is null or empty, the predicate
    * will return false on any service endpoint it is applied to.
    *
    * @param urls The list of url to look for in the endpoints.
    */
   public UrlMatchingServiceEndpointExPredicate(
         @Nullable Collection<String> urls) {
      if (urls != null && !urls.isEmpty()) {
         _urls = urls;
      } else {
         _urls = null;
      }
   }

   /**
    * Creates a new instance of the predicate.
    *
    * In case the given url parameter is null, the predicate
    * will return false on any service endpoint it is applied to.
    *
    * @param url The url to look for in the endpoints.
    */
   public UrlMatchingServiceEndpointExPredicate(@Nullable String url) {
      if (url == null) {
         _urls = null;
      } else {
         _urls = Arrays.asList(url);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see com.google.common.base.Predicate#apply(java.lang.Object)
    */
   @Override
   public boolean apply(@Nullable ServiceEndpointEx serviceEndpoint) {
      if (serviceEndpoint == null || _urls == null) {
         return false;
      }

      // An endpoint without a URL never matches.
      String endpointUrl = serviceEndpoint.getUrl();
      if (endpointUrl == null) {
         return false;
      }

      for (String urlToLookFor : _urls) {
         // URLs are compared as exact strings, so a difference in case, port spelling or a
         // trailing slash means no match. A null entry never matches.
         if (endpointUrl.equals(urlToLookFor)) {
            return true;
         }
      }

      return false;
   }

}
