package com.vmware.vise.search.impl;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.util.Directory;
import com.vmware.vise.util.ValidationUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class holding the service object types metadata.
 */
final class TypeRefDirectoryImpl implements TypeRefDirectory {
   /**
    * The cache is seeded with the primitive type refs. Because it is bounded, they can be evicted
    * like any other entry once enough other names have been accessed.
    */
   TypeRefDirectoryImpl(Directory<ObjectModelProvider> providerDirectory) {
      ValidationUtil.paramsNotNull(providerDirectory);
      Map<String, TypeRef> cache =
            new LinkedHashMap<String, TypeRef>(CACHE_MAX_ENTRIES, CACHE_LOAD_FACTOR, CACHE_ACCESS_ORDER) {
               private static final long serialVersionUID = 1L;

               @Override
               protected boolean removeEldestEntry(Map.Entry<String, TypeRef> eldest) {
                  // Once the put that makes 1001 entries completes, the least recently accessed
                  // entry is dropped, so the size stays at 1000.
                  return size() > CACHE_MAX_ENTRIES;
               }
            };
      for (final TypeRef primitiveTypeRef : TypeRefUtils.getPrimitiveTypes()) {
         cache.put(primitiveTypeRef.getName(), primitiveTypeRef);
      }
      // The wrapper synchronizes each single get or put. The get followed by put in getInstance is
      // not one atomic step, so two threads missing on the same name can each build a TypeRef, and
      // the later put wins.
      _typeRefCache = Collections.synchronizedMap(cache);
      _providerDirectory = providerDirectory;
   }

   @Override
   public TypeRef getTypeRef(String type) {
      TypeRef result = null;
      if (type == null) {
         return null;
      }

      // The provider is chosen by the namespace part of the type name.
      final String namespace = NamespaceUtils.getNamespace(type);
      final ObjectModelProvider provider = _providerDirectory.get(namespace);

      if (provider == null) {
         result = _typeRefCache.get(type);
      } else {
         result = getInstance(type, _typeRefCache, provider);
      }

      if (result != null) {
         return result;
      }

      // We have no metadata on the requested type, or we don't provide
      // it explicitly. In such a case, we return the
      // root in the type hierarchy - Object
      return TypeRefUtils.ROOT_TYPEREF;
   }

   private static TypeRef getInstance(String type,
         Map<String, TypeRef> cache, ObjectModelProvider provider) {
      assert type != null;
      assert cache != null;
      assert provider != null;
      TypeRef result = cache.get(type);
      if (result != null) {
         return result;
      }
      result = new TypeRef(type, provider);
      cache.put(type, result);
      return result;
   }

   private final int CACHE_MAX_ENTRIES = 1000;
   private final float CACHE_LOAD_FACTOR = 0.75f;
   private final boolean CACHE_ACCESS_ORDER = true;

   /*
    * This is a LRU cache with max size equal to CACHE_MAX_ENTRIES.
    * LinkedHashMap is used with access order, meaning that each entry
    * access (get or put) makes the entry the most recently used one, so
    * when old entries need to be evicted, the least recently used ones go.
    * The map is wrapped to be thread safe.
    */
   private final Map<String, TypeRef> _typeRefCache;

   // Used to return the providers that the type refs are from
   private final Directory<ObjectModelProvider> _providerDirectory;
}
