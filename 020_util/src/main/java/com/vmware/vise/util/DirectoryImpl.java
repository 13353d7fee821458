/*
 * Maps namespace strings to elements in a concurrent map, so callers on several threads need no
 * outside locking.
 */
package com.vmware.vise.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DirectoryImpl<T> implements Directory<T> {
   
   private final ConcurrentMap<String, T> _elementByNamespace =
         new ConcurrentHashMap<String, T>();

   @Override
   public T addIfAbsent(String namespace, T elem) {
      // ConcurrentHashMap throws on null keys or values; this guard returns null instead, which
      // looks the same as "nothing was there".
      if (namespace == null || elem == null) {
         return null;
      }
      // Keeps an existing element and returns it; returns null when elem was stored.
      return _elementByNamespace.putIfAbsent(namespace, elem);
   }

   @Override
   public T add(String namespace, T elem) {
      if (namespace == null || elem == null) {
         return null;
      }
      return _elementByNamespace.put(namespace, elem);
   }

   @Override
   public T remove(String namespace) {
      if (namespace == null) {
         return null;
      }
      return _elementByNamespace.remove(namespace);
   }

   @Override
   public T get(String namespace) {
      if (namespace == null) {
         return null;
      }
      return _elementByNamespace.get(namespace);
   }
}
