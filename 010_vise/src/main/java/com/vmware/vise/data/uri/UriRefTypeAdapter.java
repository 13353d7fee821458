/*
 * Adapts URI references for the data service: it parses uid strings into URI objects and sends
 * server-guid and resource-type queries to the resolver registered for the longest scheme that the
 * uid starts with, followed by a colon. Resolvers are kept in one concurrent map keyed by scheme,
 * and each scheme may hold only one resolver. When no scheme matches, queries return null instead
 * of failing. The static factory also registers this adapter for URI references under both
 * "urn:vri" and "urn".
 */
package com.vmware.vise.data.uri;

import com.vmware.vise.data.query.DataServiceExtensionRegistry;
import com.vmware.vise.data.query.ResourceObjectReferenceAdapter;
import com.vmware.vise.util.ValidationUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is an implementation of {@link ResourceObjectReferenceAdapter}, 
 * delegating specific methods calls to ResourceTypeResolver based on the
 * URI scheme.
 */
public final class UriRefTypeAdapter
      implements
         ResourceObjectReferenceAdapter,
         ResourceTypeResolverRegistry {

   /**
    * Keys are scheme prefixes without the trailing colon, such as "urn" or "urn:vri". The
    * concurrent map lets registration and lookups run on different threads.
    */
   private final ConcurrentMap<String, ResourceTypeResolver> _resolverByPrefix =
         new ConcurrentHashMap<String, ResourceTypeResolver>();

   /**
    * This method will create an UriRefTypeAdapter and register it in the
    * DataServiceExtensionRegistry with URI.class type and the urn:vri and
    * urn URI schemes.
    * 
    * @param dataExtensionRegistry
    * @return UriRefTypeAdapter
    */
   public static UriRefTypeAdapter
         getUriRefTypeAdapter(DataServiceExtensionRegistry dataExtensionRegistry) {
      // A null registry is allowed; the adapter is then returned without being registered
      // anywhere.
      UriRefTypeAdapter uriRefTypeAdapter = new UriRefTypeAdapter();
      if (dataExtensionRegistry != null) {
         dataExtensionRegistry.
               registerObjectRefTypeAdapter(uriRefTypeAdapter,
                     URI.class, "urn:vri");
         // register for VMODL2 UIDs as well
         dataExtensionRegistry.
               registerObjectRefTypeAdapter(uriRefTypeAdapter,
                     URI.class, InventoryServiceResourceTypeResolver.PREFIX);
      }
      return uriRefTypeAdapter;
   }

   @Override
   public void registerSchemeResolver(String uriScheme,
         ResourceTypeResolver resolver) {
      ValidationUtil.paramsNotNull(uriScheme, resolver);
      // putIfAbsent checks and inserts in one atomic step, so under a race the first resolver is
      // kept and the later caller gets the exception.
      if (_resolverByPrefix.putIfAbsent(uriScheme, resolver) != null) {
         throw new UnsupportedOperationException(
               "Cannot register more than one ResourceTypeResolver "
                     + "per URI scheme.");
      }
   }

   @Override
   public void unregisterSchemeResolver(String uriScheme) {
      ValidationUtil.paramsNotNull(uriScheme);
      _resolverByPrefix.remove(uriScheme);
   }

   @Override
   public Object getReference(String uid) {
      try {
         // Only URI syntax is checked here; no scheme needs a registered resolver at this point.
         return new URI(uid);
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException("Invalid URI provided.", e);
      }
   }

   @Override
   public String getServerGuid(Object reference) {
      URI uri = toURI(reference);
      // If no registered prefix matches, this is the empty string, and the lookup below then finds
      // no resolver.
      String uidPrefix = findUidPrefix(uri.toString());
      ResourceTypeResolver resolver = _resolverByPrefix.get(uidPrefix);
      if (resolver == null) {
         return null;
      }

      return resolver.getServerGuid(uri);
   }

   @Override
   public String getResourceType(Object reference) {
      URI uri = toURI(reference);
      String uidPrefix = findUidPrefix(uri.toString());
      ResourceTypeResolver resolver = _resolverByPrefix.get(uidPrefix);
      if (resolver == null) {
         return null;
      }

      return resolver.getResourceType(uri);
   }

   @Override
   public String getUid(Object reference) {
      return toURI(reference).toString();
   }

   private static URI toURI(Object reference) {
      // A null reference also fails instanceof, so null is rejected with the same exception.
      if (!(reference instanceof URI)) {
         throw new IllegalArgumentException(
               "Reference of invalid type provided. "
                     + "Expected " + URI.class.getName());
      }

      return (URI) reference;
   }

   /**
    * Example: with "urn" and "urn:vri" registered, "urn:vri:VirtualMachine#x" starts with both
    * "urn:" and "urn:vri:". The longer "urn:vri" wins whatever order the keys come in. The added
    * colon stops "urn" from matching "urnx:...".
    */
   private String findUidPrefix(String uid) {
      assert uid != null;

      // find the prefix that matches the longest part of the uid
      String uidPrefix = "";
      for (String prefix : _resolverByPrefix.keySet()) {
         String testPrefix = prefix + ":";
         if (uid.startsWith(testPrefix)
               && prefix.length() > uidPrefix.length()) {
            uidPrefix = prefix;
         }
      }
      return uidPrefix;
   }
}
