/*
 * Serves every read query by delegating to the current DirectoryContainer's type, property,
 * relation and function directories. Writes go through an ordered map of descriptor sources that
 * is guarded by a lock. Adding a source first rewrites its types to carry their immediate super
 * type from the TypeRefDirectory. It then replaces any earlier source with the same id, feeds the
 * new source to the container and notifies listeners. Removing a source clears the container and
 * re-adds the remaining sources in registration order. Reserved source ids can be neither removed
 * nor registered again.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class MetadataDirectoryImpl
implements MetadataDirectory {

   private static final Log _logger = LogFactory.getLog(
            MetadataDirectoryImpl.class);

   /**
    * Copy-on-write, so listeners can be added while addSourceInternal is iterating them to fire an
    * event.
    */
   private final CopyOnWriteArrayList<MetadataListener> _listeners = 
            new CopyOnWriteArrayList<MetadataListener>();
   
   private final TypeRefDirectory _typeRefDirectory;

   /**
    * Holds the ids added through addReservedSource; removal and re-registration both check it.
    */
   private final CopyOnWriteArraySet<String> _reservedDescriptorSourceIds =
            new CopyOnWriteArraySet<String>();

   
  
   /**
    * Guards _descriptorSourceById and every rebuild of the container, so the map and the
    * container's contents change together.
    */
   private final Object _searchMetadataLock = new Object();
   /**
    * The query methods read this field without taking the lock.
    */
   private volatile DirectoryContainer _directoryContainer;
   /**
    * The LinkedHashMap keeps registration order, which removeSource follows when it re-adds the
    * surviving sources.
    */
   private final LinkedHashMap<String, DescriptorSource> _descriptorSourceById =
            new LinkedHashMap<String, DescriptorSource>();
            
   MetadataDirectoryImpl(TypeRefDirectory typeRefDirectory,
            DirectoryContainer directoryContainer) {
      ValidationUtil.paramsNotNull(typeRefDirectory, directoryContainer);
      _typeRefDirectory = typeRefDirectory;
      _directoryContainer = directoryContainer;
   }
   
   @Override 
   public List<TypeDescriptor> getAllTypeDescriptors() {
      return _directoryContainer.getTypeDirectory().getAllTypeDescriptors();
   }
   
   @Override 
   public TypeDescriptor getTypeDescriptor(String typeName) {
      return _directoryContainer.getTypeDirectory().getTypeDescriptor(typeName);
   }

   @Override
   public boolean hasDescriptor(String typeId) {
      return _directoryContainer.getTypeDirectory().hasDescriptor(typeId);
   }

   @Override 
   public List<PropertyDescriptor> getPropertyDescriptors(
            String typeName) {
      return _directoryContainer.getPropertyDirectory().
               getPropertyDescriptors(typeName);
   }

   @Override
   public boolean hasPreDefinedDescriptor(String typeName, String propName) {
      return _directoryContainer.getPropertyDirectory().
            hasPreDefinedDescriptor(typeName, propName);
   }

   @Override
   public PropertyDescriptor getPropertyDescriptor(String propName, String typeName)
   {
      return getPropertyDescriptor(propName, typeName, null);
   }

   @Override
   public PropertyDescriptor getPropertyDescriptor(
            String propName, String typeName, String modelCanonicalName) 
   {
      return _directoryContainer.getPropertyDirectory().
            getPropertyDescriptor(propName, typeName, modelCanonicalName);
   }
   
   @Override
   public PropertyDescriptor getPropertyDescriptorIfComputed(
            String propName, String typeName) 
   {
      PropertyDescriptor descriptor = 
               _directoryContainer.
               getPropertyDirectory().getPropertyDescriptor(propName, typeName);
      if (descriptor.isComputed()) {
         return descriptor;
      }
      return null;
   }
   
   @Override
   public List<PropertyDescriptor> getTextualPropertyDescriptors(
            String typeName) {
      return _directoryContainer.
               getPropertyDirectory().getTextualPropertyDescriptors(typeName);
   }
   
   @Override
   public void setQueryExpression(PropertyDescriptor property, String expr) {
      _directoryContainer.
               getPropertyDirectory().setQueryExpression(property, expr);
   }
   
   @Override 
   public RelationDescriptor getRelationDescriptor(PropertyDescriptor relProp) {
      return _directoryContainer.
               getRelationDirectory().getRelationDescriptor(relProp);
   }

   @Override 
   public RelationDescriptor getRelationDescriptor(String dcDefId) {
      return _directoryContainer.
               getRelationDirectory().getRelationDescriptor(dcDefId);
   }

   @Override 
   public FunctionDescriptor getFunctionDescriptor(String functionName) {
      return _directoryContainer.getFunctionDirectory().
            getFunctionDescriptor(functionName);
   }


   @Override 
   public void addSource(DescriptorSource descriptorSource) {
     addSourceInternal(descriptorSource);
   }
   
   @Override 
   public void addReservedSource(DescriptorSource reservedDescriptorSource) {
     addSourceInternal(reservedDescriptorSource);
     // The id becomes reserved only after the first add has completed, so that add passes the
     // re-registration check. A second add with the same id then throws.
     _reservedDescriptorSourceIds.add(reservedDescriptorSource.getId());
   }
   
   @Override 
   public void removeSource(String sourceId) {
      // A null id is ignored rather than rejected.
      if (sourceId == null) {
         return;
      }

      // Checked before taking the lock. Because of this check, addSourceInternal skips its own
      // removal call for reserved ids.
      if (_reservedDescriptorSourceIds.contains(sourceId)) {
         throw new IllegalStateException(
                  "Cannot unregister reserved metadata sourceId: " + sourceId);
      }
     
      synchronized (_searchMetadataLock) {
         //nothing to remove
         if (_descriptorSourceById.remove(sourceId) == null) {
            return;
         }

         // The container is cleared and rebuilt, because it offers no way to drop a single source.
         // For example, with A, B and C registered, removing B clears the container and re-adds A
         // and then C.
         _directoryContainer.clear();

         for (DescriptorSource source : _descriptorSourceById.values()) {
            _directoryContainer.addSource(source);
         }
      }
   }

   @Override 
   public void addListener(MetadataListener listener) {
      if (listener != null) {
         _listeners.add(listener);
      }
   }

   @Override 
   public List<DescriptorSource> getDescriptorSources() {
      synchronized (_searchMetadataLock) {
         // The copy is taken under the lock, so the caller gets a snapshot that later adds and
         // removals do not change.
         return new ArrayList<DescriptorSource>(_descriptorSourceById.values());
      }
   }
   
   private void addSourceInternal(DescriptorSource descriptorSource) {
      if (descriptorSource == null) {
         return;
      }
      
      // A null source is ignored silently, but a source without an id is rejected.
      if (descriptorSource.getId() == null) {
         throw new IllegalArgumentException("source id cannot be null");
      }
      
      // Done before taking the lock, because it only reads the source and the type ref directory.
      final DescriptorSource transformedDescriptorSource = 
            transformSource(descriptorSource);

      synchronized (_searchMetadataLock) {
         
         /* This is to check that reserved descriptor source cannot be
          * overridden
          */
         if (_descriptorSourceById.containsKey(transformedDescriptorSource.getId()) &&
             _reservedDescriptorSourceIds.contains(transformedDescriptorSource.getId())) {
            throw new IllegalStateException(
                     "Cannot reregister reserved metadata.");
         }

         if (!_reservedDescriptorSourceIds.contains(transformedDescriptorSource.getId()))
         {
            // This re-enters removeSource while holding the lock, which works because Java
            // monitors are reentrant. The container is rebuilt without any older source of this
            // id, so the new source replaces the old one rather than adding to it. For a new id,
            // removeSource returns early.
            removeSource(transformedDescriptorSource.getId()); //ensure clean state after source re-reg
         }
         
         // Because the old entry was removed first, this put places the id at the end of the
         // registration order.
         _descriptorSourceById.put(transformedDescriptorSource.getId(), transformedDescriptorSource);

         _directoryContainer.addSource(transformedDescriptorSource);
      }
      
      if (_logger.isDebugEnabled()) {
         StringBuilder logMsgBldr = new StringBuilder();
         logMsgBldr.append("Adding search metadata\n");
         logMsgBldr.append("Number of types added: " + 
         transformedDescriptorSource.getTypes().size() + "\n");
         logMsgBldr.append("Number of properties added: " + 
         transformedDescriptorSource.getProperties().size() + "\n");
         logMsgBldr.append("Number of relations added: " + 
         transformedDescriptorSource.getTypeRelationships().size());
         
         _logger.debug(logMsgBldr.toString());
      }
      
      // Listeners run on the caller's thread after the lock is released, and they receive the
      // transformed source, not the one passed in. An exception thrown by a listener reaches the
      // caller after the source is already registered.
      MetadataEvent event = new MetadataEvent(transformedDescriptorSource);

      //fire the event
      for (MetadataListener listener : _listeners) {
         listener.handleEvent(event);
      }
   }

  

   /**
    * Returns a new source with the same id, properties, relationships, functions, class loader and
    * bundle name. A type whose ref reports an immediate super type is wrapped with that parent;
    * every other type is kept as it is. For example, a type whose parent is P becomes new
    * TypeDescriptorImpl(desc, P).
    */
   private DescriptorSource transformSource(DescriptorSource descriptorSource) {
      assert (descriptorSource != null);

      List<TypeDescriptor> types = new ArrayList<TypeDescriptor>(descriptorSource.getTypes().size());
      for (TypeDescriptor typeDescriptor : descriptorSource.getTypes()) {

         String parentType = _typeRefDirectory.getTypeRef(typeDescriptor.getType()).getImmediateSuperType();
         
         if (parentType != null) {
            types.add(new TypeDescriptorImpl(typeDescriptor, parentType));
         } else {
            types.add(typeDescriptor);
         }
      }

      return new DescriptorSourceImpl(descriptorSource.getId(), 
                                      types,
                                      descriptorSource.getProperties(),
                                      descriptorSource.getTypeRelationships(),
                                      descriptorSource.getLocalFunctions(),
                                      descriptorSource.getResourceClassLoader(),
                                      descriptorSource.getResourceBundleName());
   }   
}
