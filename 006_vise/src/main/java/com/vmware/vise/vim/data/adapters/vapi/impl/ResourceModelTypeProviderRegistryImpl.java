package com.vmware.vise.vim.data.adapters.vapi.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.service.ServiceListener;
import com.vmware.vise.util.service.ServiceRegistry;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProviderRegistry;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProviderService;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry for managing resource model type providers {@link ResourceModelTypeProvider}.
 * The providers of {@link ResourceModelTypeProviderService}s are registered with and
 * unregistered from this registry as those services are added and removed.
 */
public class ResourceModelTypeProviderRegistryImpl implements ResourceModelTypeProviderRegistry,
      ResourceModelTypeProvider {

   private static final Log _logger = LogFactory.getLog(ResourceModelTypeProviderRegistryImpl.class);
   /**
    * Counted in entries; undefined results take up entries too.
    */
   private static final int DEFAULT_CACHE_SIZE = 200;
   private static final char PACKAGE_DELIMITER = '.';

   private final ReadWriteLock _providerMapLock = new ReentrantReadWriteLock();
   @GuardedBy("_providerMapLock")
   private final Map<String, Set<ResourceModelTypeProvider>> _providerByPackage = new HashMap<>();

   private final LoadingCache<String, StructType> _structTypeByModelCanonicalNameCache;

   /**
    * Bumped under the write lock whenever a provider is added, so lookups can tell that a value
    * loaded meanwhile may be stale.
    */
   private final AtomicLong _providerGeneration = new AtomicLong();

   /**
    * Guava cache loaders may not return null, so this sentinel caches a "no provider knows this
    * model" result. It is compared by identity and turned back into null before callers see it.
    */
   private static final StructType UNDEFINED_STRUCT_TYPE = new StructType("N/A", Collections.emptyMap(),
                                                                          Object.class, null, false,
                                                                          null, null);

   /**
    * Constructs the {@code ResourceModelTypeProviderRegistryImpl} with a cache
    * {@link #DEFAULT_CACHE_SIZE} as
    * large.
    *
    * @param registry the registry for service listeners
    *
    */
   public ResourceModelTypeProviderRegistryImpl(ServiceRegistry registry) {
      this(registry, DEFAULT_CACHE_SIZE);
   }

   /**
    * Constructs the {@code ResourceModelTypeProviderRegistryImpl} with a cache of a specified size.
    * Note that the registry does not involve any caches if cacheSize is 0. A {@link CacheLoader} is
    * used for loading up the cache.
    *
    * @param registry   the registry for service listeners
    * @param cacheSize  the cache size
    */
   public ResourceModelTypeProviderRegistryImpl(ServiceRegistry registry, int cacheSize) {
      // With a size of zero or less nothing is cached, and every lookup walks the providers.
      if (cacheSize > 0) {
         _structTypeByModelCanonicalNameCache =
            CacheBuilder.newBuilder().maximumSize(cacheSize).build(
               new CacheLoader<String, StructType>() {
                  @Override
                  public StructType load(String modelCanonicalName) {
                     StructType type = doGetResourceModelType(modelCanonicalName);
                     if (type == null) {
                        type = UNDEFINED_STRUCT_TYPE;
                     }
                     return type;
                  }
               });
      } else {
         _structTypeByModelCanonicalNameCache = null;
      }

      // Without a registry, providers come only from direct register calls.
      if (registry != null) {
         registry.registerServiceListener(
            ResourceModelTypeProviderService.class.getName(),
            new ResourceModelTypeProviderServiceListener());
      }
   }

   /**
    * Implementation of the {@link ResourceModelTypeProviderRegistry} interface method.
    */
   @Override
   public boolean registerResourceModelTypeProvider(String packageName,
      ResourceModelTypeProvider provider) {

      ValidationUtil.paramsNotNull(provider);
      // Null and blank package names share the null key, the catch-all checked after every package
      // walk.
      if (StringUtil.isNullOrWhitespace(packageName)) {
         packageName = null;
      }

      _providerMapLock.writeLock().lock();
      try {
         Set<ResourceModelTypeProvider> providers = _providerByPackage.get(packageName);
         if (providers == null) {
            // Iteration order of a HashSet is unspecified, so when several providers in one
            // package know a model, which one wins is not fixed.
            providers = new HashSet<>(1);
            _providerByPackage.put(packageName, providers);
         }
         // Adding a provider that is already present returns false and leaves the cache alone.
         boolean added = providers.add(provider);
         // cached lookups (including undefined ones) may be stale now that providers have changed
         if (added && _structTypeByModelCanonicalNameCache != null) {
            _providerGeneration.incrementAndGet();
            _structTypeByModelCanonicalNameCache.invalidateAll();
         }
         return added;
      } finally {
         _providerMapLock.writeLock().unlock();
      }
   }

   /**
    * Implementation of the {@link ResourceModelTypeProviderRegistry} interface method.
    */
   @Override
   public boolean unregisterResourceModelTypeProvider(String packageName,
      ResourceModelTypeProvider provider) {

      ValidationUtil.paramsNotNull(provider);
      if (StringUtil.isNullOrWhitespace(packageName)) {
         packageName = null;
      }

      _providerMapLock.writeLock().lock();
      try {
         Set<ResourceModelTypeProvider> providers = _providerByPackage.get(packageName);
         if (providers == null) {
            return false;
         }

         boolean remove = providers.remove(provider);
         if (remove) {
            // Empty sets are dropped, so every value in the map holds at least one provider.
            if (providers.size() == 0) {
               _providerByPackage.remove(packageName);
            }

            // in case cache keys needs to be invalidated as providers have changed
            if (_structTypeByModelCanonicalNameCache != null) {
               _structTypeByModelCanonicalNameCache.invalidateAll();
            }
         }

         return remove;
      } finally {
         _providerMapLock.writeLock().unlock();
      }
   }

   /**
    * Implementation of the {@link ResourceModelTypeProvider} interface method so the registry
    * can be used as a provider itself.
    */
   @Override
   public StructType getResourceModelType(String modelCanonicalName) {
      StructType type;
      if (_structTypeByModelCanonicalNameCache != null) {
         try {
            // A failed load is not cached, so the next call tries the providers again. The failure
            // is reported to the caller as "no type".
            long generation = _providerGeneration.get();
            type = _structTypeByModelCanonicalNameCache.get(modelCanonicalName);
            if (generation != _providerGeneration.get()) {
               // Providers were added while loading, so the loaded value may be stale.
               _structTypeByModelCanonicalNameCache.invalidate(modelCanonicalName);
               type = doGetResourceModelType(modelCanonicalName);
            }
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            _logger.error("Failed to retrieve the resource model type for "
                  + modelCanonicalName, cause);
            return null;
         }
      } else {
         type = doGetResourceModelType(modelCanonicalName);
      }

      if (type == UNDEFINED_STRUCT_TYPE) {
         type = null;
      }
      return type;
   }

   /**
    * Queries the intermediate providers of this registry for a vAPI
    * {@link StructType} definition describing the {@code modelCanonicalName}
    * model.
    *
    * @param modelCanonicalName  the fully qualified name of the model
    * @return a vAPI {@link StructType} definition  describing the
    *         {@code modelCanonicalName} model
    */
   private StructType doGetResourceModelType(String modelCanonicalName) {
      String packageName = modelCanonicalName;

      // walk up the package hierarchy to find a provider
      _providerMapLock.readLock().lock();
      try {
         // Do-while so the null key, holding providers registered with no package, is always tried
         // last. For "a.b.Model" the keys tried are "a.b", "a", then null. A name without a dot
         // goes straight to null. The model name itself is never used as a key.
         do {
            packageName = getParentPackage(packageName);
            Set<ResourceModelTypeProvider> providers = _providerByPackage.get(packageName);

            if (providers != null) {
               StructType type = queryResourceModelTypeProviders(providers, modelCanonicalName);
               if (type != null) {
                  return type;
               }
            }

         } while (packageName != null);

      } finally {
         _providerMapLock.readLock().unlock();
      }
      return null;
   }

   /**
    * @return  the parent package name or null if there is no parent
    */
   private String getParentPackage(String packageName) {
      if (packageName == null) {
         return null;
      }
      // For "a.b.Model" this gives "a.b", and for "a" it gives null.
      int index = packageName.lastIndexOf(PACKAGE_DELIMITER);
      if (index < 0) {
         return null;
      } else {
         return packageName.substring(0, index);
      }
   }

   /**
    * Calls out to the set of providers to try to get a resource model type. First one wins!
    */
   private StructType queryResourceModelTypeProviders(
                                                      Set<ResourceModelTypeProvider> providers,
                                                      String modelCanonicalName) {

      if (providers != null) {
         for (ResourceModelTypeProvider provider : providers) {
            try {
               StructType type = provider.getResourceModelType(modelCanonicalName);
               if (type != null) {
                  return type;
               }
            } catch (Exception e) {
               _logger.error(ResourceModelTypeProvider.class.getSimpleName() + " " + provider
                  + " threw an exception. Continuing with the next provider, "
                  + "if any.", e);
            }
         }
      }
      return null;
   }

   /**
    * Keeps this registry's providers in step with ResourceModelTypeProviderService instances as
    * they come and go.
    */
   private class ResourceModelTypeProviderServiceListener implements ServiceListener {

      @Override
      public void serviceAdded(Object serviceObject) {
         // Registered only for ResourceModelTypeProviderService, so any other object here throws
         // ClassCastException.
         ResourceModelTypeProviderService resourceModelTypeProviderService =
            (ResourceModelTypeProviderService) serviceObject;

         if (!serviceIsValid(resourceModelTypeProviderService)) {
            return;
         }

         ResourceModelTypeProvider provider =
            resourceModelTypeProviderService.getResourceModelTypeProvider();
         Set<String> packageNames = resourceModelTypeProviderService.getPackageNames();
         if (packageNames == null) {
            registerResourceModelTypeProvider(null, provider);
         } else {
            for (String packageName : packageNames) {
               // null is also a valid packageName
               registerResourceModelTypeProvider(packageName, provider);
            }
         }
      }

      @Override
      public void serviceRemoved(Object serviceObject) {
         ResourceModelTypeProviderService resourceModelTypeProviderService =
            (ResourceModelTypeProviderService) serviceObject;
         // Uses the same check as serviceAdded, so only services that could have been registered
         // are unregistered.
         if (!serviceIsValid(resourceModelTypeProviderService)) {
            return;
         }

         ResourceModelTypeProvider provider =
            resourceModelTypeProviderService.getResourceModelTypeProvider();
         Set<String> packageNames = resourceModelTypeProviderService.getPackageNames();
         if (packageNames == null) {
            unregisterResourceModelTypeProvider(null, provider);
         } else {
            for (String packageName : packageNames) {
               // null is also a valid packageName
               unregisterResourceModelTypeProvider(packageName, provider);
            }
         }
      }

      /**
       * Checks whether a {@link ResourceModelTypeProviderService} is valid.
       */
      private boolean serviceIsValid(ResourceModelTypeProviderService service) {
         // A service must declare at least one package name. Otherwise it is logged with the
         // current stack trace and ignored.
         Set<String> packageNames = service.getPackageNames();
         if (packageNames != null && packageNames.size() != 0) {
            return true;
         }

         _logger.error("Invalid " + ResourceModelTypeProviderService.class.getSimpleName()
            + ": packageNames is null or empty (" + service + ")\n"
            + ExceptionUtil.getCurrentStackTrace());
         return false;
      }
   }

}
