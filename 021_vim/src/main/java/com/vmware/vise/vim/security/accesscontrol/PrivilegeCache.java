package com.vmware.vise.vim.security.accesscontrol;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;

/**
 * Utility class used to cache and manage data fetched from Authorization
 * service.
 */
public class PrivilegeCache
{
   /**
    * Applies to each of the two caches in a session; beyond 100 entries Guava evicts entries.
    */
   private static final long MAXIMUM_CACHE_SIZE = 100;

   // 30 minutes.
   private static final long MAXIMUM_CACHE_AGE_IN_MINUTES = 30;

   // Session attribute used for cache key.
   private static final String GRANTED_PRIVILEGES_CACHE_KEY = "granted.privileges.cache.key";
   /**
    * The two caches live in the user session under separate attributes, so each session has its
    * own privilege data.
    */
   private static final String HAS_PRIVILEGES_CACHE_KEY = "has.privileges.cache.key";

   /**
    * Constructs the cache instance.
    *
    * @return The instance of the managed object cache.
    */
   private <K, V> Cache<K, V> createCacheInstance(String cacheKey)
   {
      // A new cache is built every time, but it is kept only if the session has none yet.
      Cache<K, V> cache = CacheBuilder.newBuilder()
         .maximumSize(MAXIMUM_CACHE_SIZE)
         .expireAfterWrite(MAXIMUM_CACHE_AGE_IN_MINUTES, TimeUnit.MINUTES)
         .build();

      // A non-null return is taken as a cache already stored in the session, and it replaces the
      // new one so all callers share it.
      @SuppressWarnings("unchecked")
      Cache<K, V> returnedCache = (Cache<K, V>) SessionUtil.setDataIfAbsent(cacheKey,
            cache);

      if (returnedCache != null) {
         cache = returnedCache;
      }

      return cache;
   }

   /**
    * Gets the managed object cache from user session.
    *
    * @return The instance of the managed object cache.
    */
   private <K, V> Cache<K, V> getCacheFromSession(String cacheKey)
   {
      @SuppressWarnings("unchecked")
      Cache<K, V> cache = (Cache<K, V>) SessionUtil.getData(cacheKey);

      // Created on first use, so every public method works on a fresh session.
      if (cache == null) {
         cache = createCacheInstance(cacheKey);
      }

      return cache;
   }

   /**
    * Retrieves granted privileges from cache. Returns a {@code null} if at
    * least one entry is missing.
    *
    * @param objectIds
    *        The managed object references to query in cache.
    *
    * @return The cached privileges for the managed objects.
    */
   public String[][] get(Object[] objectIds)
   {
      // All or nothing: the first miss returns null, dropping any hits. An empty objectIds gives
      // an empty array, not null.
      String[][] privilegesPerObject = new String[objectIds.length][];

      Cache<Object, String[]> cache = getCacheFromSession(GRANTED_PRIVILEGES_CACHE_KEY);

      for (int idx = 0; idx < objectIds.length; ++idx) {
         privilegesPerObject[idx] = cache.getIfPresent(objectIds[idx]);

         if (privilegesPerObject[idx] == null) {
            return null;
         }
      }

      return privilegesPerObject;
   }

   /**
    * Retrieves has privilege values from cache. Returns a {@code null} if at
    * least one entry is missing.
    *
    * @param objectIds
    *        The managed objects references to query in cache.
    *
    * @param privileges
    *        The privileges for which the user has to be checked.
    *
    * @return The cached has privilege values for managed objects.
    */
   public Boolean[] get(Object[] objectIds, String[] privileges)
   {
      // An entry only matches the same object with the same privileges in the same order.
      // HasPrivilegeKey rejects a null object or null or empty privileges.
      Boolean[] hasPrivilegesPerObject = new Boolean[objectIds.length];

      Cache<HasPrivilegeKey, Boolean> cache = getCacheFromSession(HAS_PRIVILEGES_CACHE_KEY);

      for (int idx = 0; idx < objectIds.length; ++idx) {
         hasPrivilegesPerObject[idx] = cache.getIfPresent(
            new HasPrivilegeKey(objectIds[idx], privileges));

         if (hasPrivilegesPerObject[idx] == null) {
            return null;
         }
      }

      return hasPrivilegesPerObject;
   }

   /**
    * Puts a list of granted privileges per object in cache.
    *
    * @param objectIds
    *        The array of objects for which to cache privileges.
    *
    * @param privilegesPerObject
    *        The array of privileges per object.
    */
   public void put(Object[] objectIds, String[][] privilegesPerObject)
   {
      // Ids and privilege arrays are paired by index, so the lengths must match.
      if (objectIds.length != privilegesPerObject.length) {
         throw new IllegalArgumentException("objectIds.length must be equal to privileges.length");
      }

      Cache<Object, String[]> cache = getCacheFromSession(GRANTED_PRIVILEGES_CACHE_KEY);

      for (int idx = 0; idx < objectIds.length; ++idx) {
         // Guava rejects null keys and values, so a null id or a null privilege array throws
         // NullPointerException.
         cache.put(objectIds[idx], privilegesPerObject[idx]);
      }
   }

   /**
    * Puts a list of has privileges per object in cache.
    *
    * @param objectIds
    *        The array of objects for which to cache privileges.
    *
    * @param privileges
    *        The array of privileges for which to check object per object.
    *
    * @param hasPrivilegesPerObject
    *        The list of has privileges per object.
    */
   public void put(Object[] objectIds, String[] privileges, Boolean[] hasPrivilegesPerObject)
   {
      // Ids and results are paired by index. The privileges array is shared by every key.
      if (objectIds.length != hasPrivilegesPerObject.length) {
         throw new IllegalArgumentException("objectIds.length must be equal to hasPrivileges.length");
      }

      Cache<HasPrivilegeKey, Boolean> cache = getCacheFromSession(HAS_PRIVILEGES_CACHE_KEY);

      for (int idx = 0; idx < objectIds.length; ++idx) {
         // Keys are order sensitive: {"A","B"} and {"B","A"} are separate entries.
         cache.put(new HasPrivilegeKey(objectIds[idx], privileges), hasPrivilegesPerObject[idx]);
      }
   }

   /**
    * Clears the cache stored under the given session key.
    */
   private void invalidate(String cacheKey)
   {
      // Creates an empty cache in the session first if none exists.
      getCacheFromSession(cacheKey).invalidateAll();
   }

   /**
    * Clears both privilege caches.
    */
   public void invalidate()
   {
      invalidate(GRANTED_PRIVILEGES_CACHE_KEY);
      invalidate(HAS_PRIVILEGES_CACHE_KEY);
   }

   /**
    * A wrapper that holds any Object as a key and an array of privileges
    * strings as a secondary key.
    */
   private class HasPrivilegeKey
   {

      private final Object _object;
      private final String[] _privileges;

      public HasPrivilegeKey(Object object, String[] privileges)
      {
         if (object == null)
         {
            throw new IllegalArgumentException("object must not be null.");
         }

         if (ArrayUtils.isEmpty(privileges))
         {
            throw new IllegalArgumentException(
                  "privileges must not be null or empty.");
         }

         _object = object;
         // The array is kept by reference. Changing it after the key is cached changes hashCode
         // and equals, and the entry can no longer be found.
         _privileges = privileges;
      }

      @Override
      public int hashCode()
      {
         // Uses the element values, like Arrays.equals in equals(), so equal keys get equal
         // hashes.
         return Objects.hash(_object) + Objects.hash((Object[])_privileges);
      }

      @Override
      public boolean equals(Object other)
      {
         if (this == other)
         {
            return true;
         }
         if (!(other instanceof HasPrivilegeKey))
         {
            return false;
         }
         HasPrivilegeKey that = (HasPrivilegeKey) other;

         // _object is never null here because the constructor rejects null.
         if (this._object.equals(that._object))
         {
            return (Arrays.equals(this._privileges, that._privileges));
         }
         return false;
      }

   }

}
