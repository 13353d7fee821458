/*
 * Keeps an in-memory index from each object type string to the ObjectTypeSpec that declares it,
 * filled from the extensions of the object types extension point. The constructor builds the index
 * once, but only when the service and that extension point both exist; handleEvent rebuilds it on
 * every plugin package event. Lookups share a read lock while a rebuild holds the write lock, so
 * readers never see the map half cleared or half refilled.
 */
package com.vmware.vise.mvc.objecttypes;

import com.vmware.vise.extensionfw.ExtensionListener;
import com.vmware.vise.extensionfw.ExtensionService;
import com.vmware.vise.extensionfw.PluginPackageEvent;
import com.vmware.vise.mvc.model.ObjectTypeSpec;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of ObjectTypesManager that uses the ExtensionService to load
 * {@link ObjectTypeSpec}s.
 */
public class ObjectTypesManagerImpl implements ExtensionListener,
      ObjectTypesManager {

   private static final Log _logger = LogFactory.getLog(
         ObjectTypesManagerImpl.class);

   private static final String OBJECT_TYPES_EXT_POINT =
         "vsphere.core.objectTypes";

   private final ExtensionService _extensionService;

   @GuardedBy("_readWriteLock")
   private final Map<String, ObjectTypeSpec> _objectTypeSpecsByType;

   private final ReadWriteLock _readWriteLock  = 
      new ReentrantReadWriteLock();
   /**
    * Many lookups may hold this lock at once; any of them blocks a rebuild until it is released.
    */
   private final Lock _readLock = _readWriteLock.readLock();
   private final Lock _writeLock = _readWriteLock.writeLock();

   /**
    * Ctor
    * @param extensionService
    */
   @Autowired
   public ObjectTypesManagerImpl(ExtensionService extensionService)
         throws Exception {

      _extensionService = extensionService;
      _objectTypeSpecsByType = new HashMap<String, ObjectTypeSpec>();
      // When either check fails, the map stays empty and every lookup returns null.
      if (_extensionService != null
            && _extensionService.getExtensionPointInfo(
                  OBJECT_TYPES_EXT_POINT) != null) {
         loadObjectTypeSpecs();
      }
   }

   /*
    * (non-Javadoc)
    * @see
    * com.vmware.vise.extensionfw.ExtensionListener#handleEvent(com.vmware.
    * vise.extensionfw.PluginPackageEvent)
    */
   @Override
   public void handleEvent(PluginPackageEvent evt) throws Exception {
      loadObjectTypeSpecs();
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vise.mvc.objecttypes.ObjectTypesManager#
    * getObjectTypeSpec(java.lang.String)
    */
   @Override
   public ObjectTypeSpec getObjectTypeSpec(String type) {
      try {
         _readLock.lock();
         // Returns null for a type that no loaded spec lists.
         return _objectTypeSpecsByType.get(type);
      } finally {
         _readLock.unlock();
      }
   }

   /*
    * (non-Javadoc)
    * @see com.vmware.vise.mvc.objecttypes.ObjectTypesManager#
    * getAllObjectTypeSpecs()
    */
   @Override
   public Map<String, ObjectTypeSpec> getAllObjectTypeSpecs() {
      try {
         _readLock.lock();
         // The view wraps a copy taken under the read lock, so later reloads do not change it.
         return Collections.unmodifiableMap(
               new HashMap<String, ObjectTypeSpec>(_objectTypeSpecsByType));
      } finally {
         _readLock.unlock();
      }
   }

   private void loadObjectTypeSpecs() {
      try {
         _writeLock.lock();
         // Clearing and refilling under one write lock hold means specs dropped by a plugin change
         // disappear, and readers wait until the new index is complete.
         _objectTypeSpecsByType.clear();
         // The double cast only changes the static type, so an extension object that is not an
         // ObjectTypeSpec fails with ClassCastException in the loop below.
         List<ObjectTypeSpec> objectTypeSpecs = (List<ObjectTypeSpec>) (List)
            _extensionService.getExtensionObjects(OBJECT_TYPES_EXT_POINT,
                  null, false);

         for (ObjectTypeSpec objectTypeSpec : objectTypeSpecs) {
            if (objectTypeSpec.types != null && objectTypeSpec.types.length != 0) {
               for (String type : objectTypeSpec.types) {
                  // A spec listing types {"A","B"} gets two entries pointing at it; when two specs
                  // list the same type, the later one in the list wins.
                  _objectTypeSpecsByType.put(type, objectTypeSpec);
               }
            }
         }
      } finally {
         _writeLock.unlock();
      }
   }
}
