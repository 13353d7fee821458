/*
 * Keeps the search service's extension points keyed by namespace: object model providers, property
 * unmarshallers and per-flavor metadata directories, plus a type-ref directory built over the
 * provider directory. Every register and unregister call for providers or unmarshallers first
 * checks the shared set of reserved namespaces. At a reserved namespace the first entry is kept
 * for good: a second registration and any removal throw IllegalStateException. At other namespaces
 * a new entry replaces the old one and a warning is logged. Metadata sources are added to and
 * removed from the default (VMODL2_SUPPORT) directory only.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.metadata.ObjectModelProvider;
import com.vmware.vise.search.ObjectModelProviderDirectory;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.metadata.CodeFlavor;
import com.vmware.vise.search.metadata.DescriptorSource;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.search.metadata.MetadataUtil;
import com.vmware.vise.util.Directory;
import com.vmware.vise.util.DirectoryImpl;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.ValidationUtil;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * Default registry implementation.
 */
final class SearchServiceExtensionRegistryImpl implements
      SearchServiceExtensionRegistryInternal {
   private static final Log _logger = LogFactory.getLog(SearchServiceExtensionRegistryImpl.class);

   private final Directory<ObjectModelProvider> _objectModelProviderDirectory;
   private final Directory<PropertyUnmarshaller> _unmarshallerDirectory;
   private final TypeRefDirectory _typeRefDirectory;
   /**
    * The copy-on-write set lets the contains checks run without locking while addReservedNamespace
    * adds entries; nothing here removes a namespace once it is reserved.
    */
   private final CopyOnWriteArraySet<String> _reservedNamespaces = new CopyOnWriteArraySet<>();

   private final Map<CodeFlavor, MetadataDirectory> _metadataDirs;
   // default metadata directory
   private final MetadataDirectory _defaultMetadataDirectory;
   
   SearchServiceExtensionRegistryImpl() {
      _objectModelProviderDirectory = new ObjectModelProviderDirectory();
      _unmarshallerDirectory = new DirectoryImpl<PropertyUnmarshaller>();
      _typeRefDirectory = new TypeRefDirectoryImpl(_objectModelProviderDirectory);
      _metadataDirs = MetadataUtil.newMetadataDirectory(_typeRefDirectory);
      // Both registerMetadata overloads and unregisterMetadata use only this directory, so
      // directories for other flavors in the map are never changed by this class.
      _defaultMetadataDirectory = _metadataDirs.get(CodeFlavor.VMODL2_SUPPORT);
   }

   @Override
   public TypeRefDirectory getTypeRefDirectory() {
      return _typeRefDirectory;
   }

   @Override
   public void registerProvider(ObjectModelProvider provider,
                                String namespace) {
      ValidationUtil.paramsNotNull(provider);
      if (StringUtil.isNullOrEmpty(namespace)) {
         throw new IllegalArgumentException("Namespace cannot be null or empty.");
      }

      // A reserved namespace keeps its first provider: with P1 already at a reserved namespace,
      // registering P2 there makes addIfAbsent report P1 and the call throws, leaving P1 in place.
      if (_reservedNamespaces.contains(namespace)) {
         ObjectModelProvider provider_old = _objectModelProviderDirectory.addIfAbsent(namespace, provider);
         if (provider_old != null) {
            String msg = "Cannot override ObjectModelProvider at reserved namespace: " + namespace;
            throw new IllegalStateException(msg);
         }
      } else {
         // Outside reserved namespaces the newer provider replaces the old one, and the
         // replacement is only logged.
         ObjectModelProvider old = _objectModelProviderDirectory.add(namespace, provider);
         if (old != null) {
            _logger.warn("ObjectModelProvider was already registered at " + namespace);
         }
      }
   }

   @Override
   public void unregisterProvider(String namespace) {
      if (StringUtil.isNullOrEmpty(namespace)) {
         throw new IllegalArgumentException("Namespace cannot be null or empty.");
      }

      if (_reservedNamespaces.contains(namespace)) {
         throw new IllegalStateException("Cannot remove ObjectModelProvider at reserved namespace: " + namespace);
      }

      ObjectModelProvider old = _objectModelProviderDirectory.remove(namespace);
      // Removing a namespace that has no provider is not an error; it only logs a warning.
      if (old == null) {
         _logger.warn("No ObjectModelProvider removed for namespace: " + namespace);
      }
   }

   @Override
   public void registerMetadata(String uniqueId,
                                Document doc,
                                ClassLoader cl,
                                String resBasePath) {
      ValidationUtil.paramsNotNull(uniqueId, doc);
      // The class loader and resource base path may be null, which is what the two-argument
      // overload passes.
      DescriptorSource ds = MetadataUtil.getDescriptorSource(uniqueId, doc, cl, resBasePath);
      _defaultMetadataDirectory.addSource(ds);
   }

   @Override
   public void registerMetadata(String uniqueId, Document doc) {
      ValidationUtil.paramsNotNull(uniqueId, doc);
      registerMetadata(uniqueId, doc, null, null);
   }

   @Override
   public void unregisterMetadata(String uniqueId) {
      // A null id is ignored without error, so unregistering is lenient where registering rejects
      // null.
      if (uniqueId == null) {
         return;
      }

      _defaultMetadataDirectory.removeSource(uniqueId);
   }

   @Override
   public MetadataDirectory getMetadataDirectory() {
      return _defaultMetadataDirectory;
   }

   @Override
   public MetadataDirectory getMetadataDirectory(CodeFlavor flavor) {
      // Map.get returns null for a flavor that has no directory in the map.
      return _metadataDirs.get(flavor);
   }

   @Override
   public void registerUnmarshaller(String namespace,
                                    PropertyUnmarshaller unmarshaller) {
      ValidationUtil.paramsNotNull(unmarshaller);
      if (StringUtil.isNullOrEmpty(namespace)) {
         throw new IllegalArgumentException("Namespace cannot be null or empty.");
      }

      // Same reserved-namespace rule as for providers: the first unmarshaller at a reserved
      // namespace can be neither replaced nor removed.
      if (_reservedNamespaces.contains(namespace)) {
         PropertyUnmarshaller oldValue = _unmarshallerDirectory.addIfAbsent(namespace, unmarshaller);
         if (oldValue != null) {
            throw new IllegalStateException("Cannot overwrite unmarshaller at reserved namespace " + namespace);
         }
      } else {
         PropertyUnmarshaller old = _unmarshallerDirectory.add(namespace, unmarshaller);
         if (old != null) {
            _logger.warn("Unmarshaller already registered at: " + namespace);
         }
      }
   }

   @Override
   public void unregisterUnmarshaller(String namespace) {
      if (StringUtil.isNullOrEmpty(namespace)) {
         throw new IllegalArgumentException("Namespace cannot be null or empty.");
      }

      if (_reservedNamespaces.contains(namespace)) {
         throw new IllegalStateException("Cannot remove PropertyUnmarshaller at reserved namespace: " + namespace);
      }

      // Removing a namespace with no unmarshaller is not an error; it only logs a warning.
      PropertyUnmarshaller old = _unmarshallerDirectory.remove(namespace);
      if (old == null) {
         _logger.warn("No unmarshaller removed for namespace: " + namespace);
      }
   }

   @Override
   public Directory<PropertyUnmarshaller> getUnmarshallerDirectory() {
      return _unmarshallerDirectory;
   }

   @Override
   public void addReservedNamespace(String namespace) {
      // Set semantics make repeat calls harmless; reserving only guards later calls, so an entry
      // already registered at the namespace stays and is protected from then on.
      _reservedNamespaces.add(namespace);
   }
}
