/*
 * Holds the product id, type id, resource URLs and resource bundle names taken from a mutable Spec
 * at construction. The caller fills in the Spec, which can also hand out its resource URLs in
 * round-robin order. The info object keeps the Spec's URL list as it is but copies the bundle
 * names into a read-only list. Equality and hashing use only the product id and the first resource
 * URI.
 */
package com.vmware.vise.vim.cm;

import com.vmware.vise.util.ValidationUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that wraps the information needed to connect to a Catalog Service
 * provider.
 */
public class CatalogServiceProviderInfo {
   private final String _productId;
   private final String _typeId;
   /**
    * This is the same list object as Spec.resourceURLs, not a copy, so later changes to the Spec's
    * list show up here and through getResourceURLs.
    */
   private final List<ResourceURL> _resourceURLs;
   private final List<String> _resourceBundleBaseNames;

   protected static class ResourceURL {
      /**
       * URI pointing to a REST controller.
       */
      public final URI resourceURI;
      /**
       * Stored exactly as passed; the array is not copied.
       */
      public final String[] sslTrust;

      public ResourceURL(URI uri, String[] sslTrust) {
         this.resourceURI = uri;
         this.sslTrust = sslTrust;
      }
   }

   public static class Spec {
      public String productId;
      public String typeId;
      public List<ResourceURL> resourceURLs = new ArrayList<ResourceURL>();
      public final List<String> resourceBundleBaseNames = new ArrayList<String>();

      // used for round-robin selection of the resource URLs
      private int _nextIndex = -1;
      /**
       * The index starts at -1, so the first call returns index 0; with three URLs, successive
       * calls return 0, 1, 2, 0. An empty list makes get(0) throw IndexOutOfBoundsException.
       */
      ResourceURL getNextResourceUrl() {
         ++_nextIndex;
         if (_nextIndex >= resourceURLs.size()) {
            _nextIndex = 0;
         }

         return resourceURLs.get(_nextIndex);
      }
   }

   public CatalogServiceProviderInfo(Spec spec) {
      ValidationUtil.paramsNotNull(spec);
      this._productId = spec.productId;
      this._typeId = spec.typeId;
      this._resourceURLs = spec.resourceURLs;
      // The bundle names are copied, so changing the Spec afterwards does not affect this object,
      // and callers cannot modify the returned list.
      this._resourceBundleBaseNames = Collections
            .unmodifiableList(new ArrayList<String>(spec.resourceBundleBaseNames));
   }

   public String getProductId() {
      return _productId;
   }

   public String getTypeId() {
      return _typeId;
   }

   public List<ResourceURL> getResourceURLs() {
      return _resourceURLs;
   }

   public List<String> getResourceBundleBaseName() {
      return _resourceBundleBaseNames;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((_productId == null) ? 0 : _productId.hashCode());
      // Only the first URI counts, and a null or empty list hashes as 0. This agrees with equals,
      // which also compares only the product id and the first URI.
      result = prime
            * result
            + ((_resourceURLs == null || _resourceURLs.isEmpty()) ? 0 : _resourceURLs
                  .get(0).resourceURI.hashCode());

      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!(obj instanceof CatalogServiceProviderInfo)) {
         return false;
      }

      CatalogServiceProviderInfo other = (CatalogServiceProviderInfo) obj;
      if (_productId == null) {
         if (other._productId != null) {
            return false;
         }
      } else if (!_productId.equals(other._productId)) {
         return false;
      }

      // A null list equals only a null list, and an empty list equals only an empty one. Non-empty
      // lists match when their first URIs are equal, whatever entries follow.
      if (_resourceURLs == null) {
         if (other._resourceURLs != null) {
            return false;
         }
      } else if (_resourceURLs.isEmpty()) {
         if (other._resourceURLs == null) {
            return false;
         }

         if (other._resourceURLs.isEmpty()) {
            return true;
         }

         return false;
      } else {
         if (other._resourceURLs == null) {
            return false;
         }

         if (other._resourceURLs.isEmpty()) {
            return false;
         }

         if (!_resourceURLs.get(0).resourceURI
               .equals(other._resourceURLs.get(0).resourceURI)) {
            return false;
         }
      }

      return true;
   }
}
