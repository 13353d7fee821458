/*
 * Keeps one ObjectModelProvider per namespace in a concurrent map and presents them all as a
 * single provider. add replaces an existing entry, addIfAbsent keeps it, and remove drops it. get
 * ignores its key and hands back one delegating provider. For each type name, that provider finds
 * the namespace with NamespaceUtils and forwards the call to the provider registered under it.
 * Because the delegate reads the live map on every call, providers added or removed after get was
 * called are reflected in later lookups.
 */
package com.vmware.vise.search;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.impl.NamespaceUtils;
import com.vmware.vise.util.Directory;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * An {@link ObjectModelProvider} directory.
 * 
 * Stores ObjectModelProvider's by namespace.
 * 
 * Behaves as a single, delegating {@link ObjectModelProvider} and can therefore be used directly for lookups.
 * 
 * Provides thread-safety guarantees for operations.
 */
public final class ObjectModelProviderDirectory
      implements Directory<ObjectModelProvider> {
   
   /**
    * Has zero length, so one shared instance can be returned for every type whose namespace is
    * unresolved.
    */
   private static final String[] EMPTY_TYPE_ARRAY = new String[]{};
   
   private final ConcurrentMap<String, ObjectModelProvider> _providerByNamespace;
   /**
    * Created once and returned by every get call; it holds no providers of its own and reads
    * _providerByNamespace at lookup time.
    */
   private final DelegatingObjectModelProvider _delegatingProvider;
   
   /**
    * Creates a new ObjectModelProviderDirectory.
    */
   public ObjectModelProviderDirectory() {
      //low concurrency level and initial capacity
      _providerByNamespace = new ConcurrentHashMap<String, ObjectModelProvider>(8, .75f, 2);
      _delegatingProvider = new DelegatingObjectModelProvider();
   }
   
   @Override
   public ObjectModelProvider addIfAbsent(String namespace,
         ObjectModelProvider value) {
      ValidationUtil.paramsNotNull(value);
      if (StringUtil.isNullOrEmpty(namespace)) {
         throw new IllegalArgumentException("Namespace cannot be null or empty");
      }
      
      // Returns the provider already stored under the namespace, leaving it in place, or null when
      // the new one was stored.
      return _providerByNamespace.putIfAbsent(namespace, value);
   }
   
   @Override
   public ObjectModelProvider add(String namespace,
         ObjectModelProvider value) {
      ValidationUtil.paramsNotNull(value);
      if (StringUtil.isNullOrEmpty(namespace)) {
         throw new IllegalArgumentException("Namespace cannot be null or empty");
      }
      
      // Replaces any existing provider and returns the old one, or null if the namespace was
      // unused.
      return _providerByNamespace.put(namespace, value);
   }
   
   @Override
   public ObjectModelProvider remove(String namespace) {
      ValidationUtil.paramsNotNull(namespace);
      
      return _providerByNamespace.remove(namespace);
   }

   /**
    * Any key, even null, yields the same delegating provider.
    */
   @Override
   public ObjectModelProvider get(String compoundKey) {
      //we do not use compound keys
      return _delegatingProvider;
   }
   
   private final class DelegatingObjectModelProvider
         implements ObjectModelProvider {
      DelegatingObjectModelProvider() {
      }
      
      @Override
      public String getImmediateSuperType(String typeName) {
         final String namespace = NamespaceUtils.getNamespace(typeName);
         
         ObjectModelProvider delegate = null;
         // A type name whose namespace cannot be resolved skips the lookup, since
         // ConcurrentHashMap rejects null keys.
         if (namespace != null) {
            delegate = _providerByNamespace.get(namespace);
         }
         
         // With no provider for the namespace, no super type is reported.
         if (delegate == null) {
            return null;
         } else {
            return delegate.getImmediateSuperType(typeName);
         }
      }
      
      @Override
      public String[] getSuperTypes(String typeName) {
         final String namespace = NamespaceUtils.getNamespace(typeName);
         
         ObjectModelProvider delegate = null;
         if (namespace != null) {
            delegate = _providerByNamespace.get(namespace);
         }
         
         // An unregistered namespace gives the shared empty array rather than null.
         if (delegate == null) {
            return EMPTY_TYPE_ARRAY;
         } else {
            return delegate.getSuperTypes(typeName);
         }
      }
   }
}
