package com.vmware.vise.util.reflection;

import com.vmware.vise.util.ValidationUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for resolving classes by name from a specified set of packages.
 * The set of packages is specified at the time of creation of the
 * ClassDirectory and cannot be changed later.
 * Searching for a class with the specified name in each package will be
 * performed lazily and cache will be updated with the results.
 * The cache has maximum size and when the elements added exceed that size the
 * map will delete the least recently accessed entry.
 */
final public class ClassDirectory {

   private static final Log _logger = LogFactory.getLog(ClassDirectory.class);

   private static final int DEFAULT_CACHE_SIZE = 32;
   private static final int MAX_CACHE_SIZE = 1000;
   private static final float CACHE_LOAD_FACTOR = 0.75F;
   private static final boolean CACHE_ACCESS_ORDER = true;

   private final ClassLoader _classLoader;
   private final Set<String> _packages;

   /**
    * Caches already resolved class bindings.
    */
   private final Map<String, Class<?>> _classByType;

   public ClassDirectory(Collection<String> packages,
         ClassLoader classLoader,
         Integer maxCacheSize
   ) {
      ValidationUtil.paramsNotNull(packages, classLoader);
      // The packages are copied, so later changes to the caller's collection do not affect
      // lookups, and duplicate package names are probed only once.
      _packages = Collections.unmodifiableSet(new HashSet<String>(packages));
      _classLoader = classLoader;

      final int cacheSize = getCacheSize(maxCacheSize);
      // The map is access-ordered, so get() also reorders entries; even reads change the map and
      // must hold the synchronized wrapper's lock. Eviction drops the least recently used entry.
      _classByType = Collections.synchronizedMap(
            new LinkedHashMap<String, Class<?>>(
                  cacheSize, CACHE_LOAD_FACTOR, CACHE_ACCESS_ORDER) {
               private static final long serialVersionUID = 1L;

               @Override
               protected boolean removeEldestEntry(
                     Map.Entry<String, Class<?>> eldest) {
                  // This is checked after every put. With cacheSize 32, adding a 33rd distinct
                  // class evicts the least recently used one. With cacheSize 0, every entry is
                  // evicted right after it is inserted, so nothing stays cached.
                  return size() > cacheSize;
               }
            });
   }


   /**
    * @return a binding class for the specified className,
    * or null if there no bindings for the class
    * @throws IllegalStateException if multiple bindings are defined for a class
    */
   public Class<?> getClass(String className) {
      ValidationUtil.paramsNotNull(className);

      // binding or null;
      Class<?> bindingClass = _classByType.get(className);
      if (bindingClass != null) {
         return bindingClass;
      }

      // Misses are never cached, so an unknown name queries the class loader once per package on
      // every call.
      List<Class<?>> bindingClasses = getClassesFromPackages(className);

      if (bindingClasses.isEmpty()) {
         _logger.info("No binding class found for " + className);
         return null;
      }
      // Every package is probed rather than stopping at the first hit. Ambiguity is therefore
      // reported no matter in which order the HashSet yields the packages.
      if (bindingClasses.size() > 1) {
         StringBuilder sb = new StringBuilder();
         sb.append(
               "More than one binding class registered for " + className + "\n");
         for (Class<?> clazz : bindingClasses) {
            sb.append(clazz.getName() + "\n");
         }
         throw new IllegalStateException(sb.toString());
      }

      Class<?> clazz = bindingClasses.get(0);

      // Two threads that miss at the same time both load the class and put it; the later put
      // overwrites the earlier one.
      _classByType.put(className, clazz);

      return clazz;
   }


   /**
    * @param maxCacheSize that has been requested.
    * @return the specified maxCacheSize if it is between 0 and
    * MAX_CACHE_SIZE; otherwise (also for <code>null</code>) returns the
    * DEFAULT_CACHE_SIZE.
    */
   private static int getCacheSize(Integer maxCacheSize) {
      if (maxCacheSize == null) {
         return DEFAULT_CACHE_SIZE;
      }
      // Both bounds are inclusive: 0 and 1000 are accepted as given.
      if (maxCacheSize < 0 || maxCacheSize > MAX_CACHE_SIZE) {
         // let's be safe.
         return DEFAULT_CACHE_SIZE;
      }

      // we got valid parameter and return it.
      return maxCacheSize;
   }


   /**
    * <p>
    * Searches each of the _packages for the className.
    * </p>
    * <p>
    * If the className is not found in any of the packages,
    * empty list will be returned.
    * </p>
    *
    * @return list of classes from the packages registered for this instance
    * for which the loading by name has been successful. If the className is
    * not found in any of the packages, empty List will be returned. Could
    * NOT be <code>null</code>.
    */
   private List<Class<?>> getClassesFromPackages(String className) {
      assert className != null;

      List<Class<?>> bindingClasses = new LinkedList<Class<?>>();

      // the class with package that has been found and loaded successfully
      Class<?> clazz = null;

      for (String pckg : _packages) {
         clazz = null;
         String fullyQualifiedName = pckg + "." + className;

         try {
            clazz = _classLoader.loadClass(fullyQualifiedName);
            bindingClasses.add(clazz);
         } catch (ClassNotFoundException e) {
            // ignore - we'll log after all attempts
         }
      }

      return bindingClasses;
   }

}
