/*
 * Keeps in-memory registers of type, relationship and property descriptors, each stored with the
 * MessageLocalizer it was registered with, and answers lookups with the result of
 * buildLocalizedCopy on that localizer. Registration is first-wins per key, so a later descriptor
 * whose key is already present is ignored. Types sit in a concurrent map keyed by name, which also
 * feeds the supertype walk and the ownership check. Relationships sit in one primary map plus
 * source-type and target-type indices that are only touched while synchronized on the primary map.
 * Properties are grouped per provider in insertion-ordered maps guarded by a read/write lock.
 */
package com.vmware.vise.metadata.impl;

import com.vmware.vise.metadata.Descriptor;
import com.vmware.vise.metadata.MetadataServiceI18nException;
import com.vmware.vise.metadata.PropertyDescriptor;
import com.vmware.vise.metadata.RelationshipDescriptor;
import com.vmware.vise.metadata.TypeDescriptor;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link MetadataServiceRegistryInternal} implementation.
 */
public final class MetadataServiceRegistryImpl
   implements MetadataServiceRegistryInternal {

   private static final Log _logger = LogFactory.getLog(BundleMetadataDeserializer.class);


   /**
    * Maps a type name to its descriptor with its TypeOwnership as additional data; it is filled
    * only with putIfAbsent, so the first registration for a name wins.
    */
   private final ConcurrentMap<String, DescriptorData<TypeDescriptor,TypeOwnership>>
      _typeDescriptorRegister = new ConcurrentHashMap<>();

   // using HashMaps since all register of relationships is done by synchronizing
   // on _relationshipsRegister which consequently makes it thread-safe
   private final Map<String, DescriptorData<RelationshipDescriptor, Object>>
      _relationshipsRegister = new HashMap<>();
   /**
    * Maps a source type to a map from relationship name to the same DescriptorData instance held
    * in _relationshipsRegister; it must change together with the primary map inside the same
    * synchronized block.
    */
   private final Map<String, Map<String, DescriptorData<RelationshipDescriptor, Object>>>
      _relationshipsBySource = new HashMap<>();
   /**
    * Target-type counterpart of _relationshipsBySource, sharing the same DescriptorData instances
    * and the same locking rule.
    */
   private final Map<String, Map<String, DescriptorData<RelationshipDescriptor,Object>>>
      _relationshipsByTarget = new HashMap<>();

   /**
    * Maps a provider name to that provider's property-name map; the outer map is concurrent, while
    * the inner maps are read and written only under _propertyDescriptorLock.
    */
   private final ConcurrentMap<String, Map<String, DescriptorData<PropertyDescriptor,Object>>>
      _propertyDescriptorRegister = new ConcurrentHashMap<>();

   /**
    * Guards the inner per-provider maps; the shared getAllValuesWithI18N helper also takes its
    * read lock, so type lookups acquire it too.
    */
   private final ReentrantReadWriteLock _propertyDescriptorLock = new ReentrantReadWriteLock();

   /**
    * Shared zero-length arrays returned for empty results, so lookups hand back empty arrays
    * rather than null.
    */
   private static final String[] EMPTY_STRINGS = new String[0];
   private static final TypeDescriptor[] EMPTY_TYPE_DESCRIPTORS = new TypeDescriptor[0];
   private static final RelationshipDescriptor[] EMPTY_RELATIONSHIP_DESCRIPTORS = new RelationshipDescriptor[0];
   private static final PropertyDescriptor[] EMPTY_PROPERTY_DESCRIPTORS = new PropertyDescriptor[0];

   /**
    * Publishes this instance through a static field of BundleMetadataRegistrar; code reading that
    * field sees this registry only after init has run.
    */
   public void init() {
     BundleMetadataRegistrar.metadataRegistry = this;
   }

   @Override
   public void registerTypeMetadata(TypeDescriptor[] typeDescriptors,
                                    MessageLocalizer ml) {
      // Null entries are skipped, while a nameless descriptor throws and leaves the descriptors
      // before it in the array already registered; every descriptor from this overload gets COMMON
      // ownership.
      for (TypeDescriptor desc : typeDescriptors) {
         if (desc != null) {
            if (desc.name == null) {
               throw new IllegalArgumentException(
                  "The array contains a " + TypeDescriptor.class.getSimpleName() +
                  " without a name.");
            }

            registerTypeDescriptor(desc, TypeOwnership.COMMON, ml);
         }
      }
   }

   @Override
   public void registerTypeMetadata(TypeDescriptorEx[] typeDescriptorExs,
                                      MessageLocalizer ml) {
      // Same as the overload above, except that the ownership comes from each wrapper, which
      // TypeDescriptorEx defaults to COMMON when given null.
      for (TypeDescriptorEx descWithOwnership : typeDescriptorExs) {
         if (descWithOwnership != null) {
            TypeDescriptor typeDesc = descWithOwnership.getTypeDescriptor();
            if (typeDesc.name == null) {
               throw new IllegalArgumentException(
                  "The array contains a " + TypeDescriptor.class.getSimpleName() +
                  " without a name.");
            }

            registerTypeDescriptor(typeDesc, descWithOwnership.getOwnership(), ml);
         }
      }
   }

   /**
    * Registers the given {@link TypeDescriptor} and its corresponding
    * {@link TypeOwnership} with the specified {@link MessageLocalizer}.
    *
    * Given type descriptor will <b>not</b> be registered if another
    * type descriptor, for same type name, is already registered.
    *
    * @param desc
    *    one of the descriptors to register
    * @param ownership
    *    the ownership of the type descriptor
    * @param ml
    *    message localizer that should be used when localizing
    *    the descriptor before returning it from a query
    */
   private void registerTypeDescriptor(TypeDescriptor desc,
                                       TypeOwnership ownership,
                                       MessageLocalizer ml) {
      DescriptorData<TypeDescriptor,TypeOwnership> dataToAdd =
         new DescriptorData<>(desc, ownership, ml);
      String typeName = desc.name;

      // putIfAbsent makes the check and the insert one atomic step, so of two concurrent
      // registrations for one name only the first is kept and the other is just logged.
      if (_typeDescriptorRegister.putIfAbsent(typeName, dataToAdd) != null) {
         // From now on, there is already another type descriptor, for that type.
         // In this register we will accept only first registered type for one type name.
         _logger.warn( "Did not register type descriptor with name='" +
                       typeName + "' because another type descriptor by that name " +
                       "is already registered");
      }
   }

   @Override
   public void registerRelationshipMetadata(RelationshipDescriptor[] desc,
                                            MessageLocalizer ml) {
      // The lock is taken per descriptor rather than for the whole array, so a concurrent lookup
      // can see part of the array registered; a null element fails with NullPointerException on
      // reading its name.
      for (RelationshipDescriptor relationshipDescriptor: desc) {
         String relationshipName = relationshipDescriptor.name;
         synchronized (_relationshipsRegister) {
            // A duplicate name is ignored without a log; the primary map and both indices receive
            // the same DescriptorData instance, which the intersection in
            // lookUpRelationshipDescriptors relies on to match entries.
            if (!_relationshipsRegister.containsKey(relationshipName)) {
               DescriptorData<RelationshipDescriptor,Object> relationshipData =
                  new DescriptorData<>(relationshipDescriptor, ml);
               // add to primary register
               _relationshipsRegister.put(relationshipName, relationshipData);
               // add to secondary indices
               Map<String, DescriptorData<RelationshipDescriptor,Object>> registerBySource =
                  _relationshipsBySource.get(relationshipDescriptor.sourceType);
               // The first relationship seen for a source type creates its inner map.
               if (registerBySource == null) {
                  registerBySource = new HashMap<>();
                  _relationshipsBySource.put(relationshipDescriptor.sourceType,
                     registerBySource);
               }
               registerBySource.put(relationshipDescriptor.name, relationshipData);

               Map<String, DescriptorData<RelationshipDescriptor,Object>> registerByTarget =
                  _relationshipsByTarget.get(relationshipDescriptor.targetType);
               // The first relationship seen for a target type creates its inner map.
               if (registerByTarget == null) {
                  registerByTarget = new HashMap<>();
                  _relationshipsByTarget.put(relationshipDescriptor.targetType,
                     registerByTarget);
               }
               registerByTarget.put(relationshipDescriptor.name, relationshipData);
            }
         }
      }

   }

   @Override
   public void registerPropertyMetadata(PropertyDescriptor[] descArray, MessageLocalizer ml) {
      for (PropertyDescriptor desc : descArray) {
         String key = desc.providerName;
         Map<String, DescriptorData<PropertyDescriptor,Object>> map =
            _propertyDescriptorRegister.get(key);
         if (map == null) {
            // A LinkedHashMap keeps the property descriptors of a provider
            // in the order they were registered; access to it is guarded
            // by _propertyDescriptorLock.
            map = new LinkedHashMap<>();
            // If another thread installed a map for the same provider in between, that map is
            // adopted, so no registration ends up in a discarded map.
            Map<String, DescriptorData<PropertyDescriptor,Object>> prevMap =
               _propertyDescriptorRegister.putIfAbsent(key, map);
            if (prevMap != null) {
               map = prevMap;
            }
         }
         DescriptorData<PropertyDescriptor,Object> dataToAdd =
            new DescriptorData<>(desc, ml);

         //Ensure we put the correct descriptor.
         _propertyDescriptorLock.readLock().lock();
         if (!map.containsKey(desc.name)){
            // The read lock has to be released before the write lock is requested, because
            // ReentrantReadWriteLock cannot upgrade a held read lock and the thread would block on
            // itself.
            _propertyDescriptorLock.readLock().unlock();
            _propertyDescriptorLock.writeLock().lock();
            try{
               // Checked again because another thread may have added the same name between
               // releasing the read lock and getting the write lock; the first descriptor stays.
               if (!map.containsKey(desc.name)){
                  map.put(desc.name , dataToAdd);
               }
               //else we have already registered the
               // corresponding property descriptor
               // -> no need to do anything else
            }
            finally {
               _propertyDescriptorLock.writeLock().unlock();
            }
         }
         else _propertyDescriptorLock.readLock().unlock();
      }
   }

   @Override
   public TypeDescriptor[] lookUpTypeDescriptors(String typeName) {
      // A null or empty name means all registered types.
      if (typeName == null || typeName.isEmpty()) {
         List<TypeDescriptor> list;

         try {
            list = getAllValuesWithI18N(_typeDescriptorRegister);
         } catch (MetadataServiceI18nException e) {
            // The rethrown message adds context; typeName is null or empty on this branch, so the
            // message shows that value.
            TypeDescriptor td = (TypeDescriptor) e.getDescriptor();
            throw new MetadataServiceI18nException("Failed to localize " +
               TypeDescriptor.class.getSimpleName() + " for type " + typeName + ": " +
               e.getMessage(), td);
         }
         int size = list.size();
         if (size == 0) {
            return EMPTY_TYPE_DESCRIPTORS;
         }
         return list.toArray(new TypeDescriptor[size]);
      } else {
         DescriptorData<TypeDescriptor,?> data  = _typeDescriptorRegister.get(typeName);
         if (data != null) {
            TypeDescriptor td = data.getDescriptor();
            // The caller receives the result of buildLocalizedCopy with the localizer stored at
            // registration, not the registered descriptor object.
            td = (TypeDescriptor) td.buildLocalizedCopy(data.getMessageLocalizer());
            return new TypeDescriptor[]{td};
         }
         return EMPTY_TYPE_DESCRIPTORS;
      }
   }

   @Override
   public boolean isTypeExplicit(String typeName) {
      DescriptorData<TypeDescriptor,TypeOwnership> ownershipData =
         _typeDescriptorRegister.get(typeName);

      if (ownershipData == null) {
         return false;
      }

      // Unknown types and types registered through the plain TypeDescriptor[] overload both report
      // false, the latter because they are stored as COMMON.
      return ownershipData.getAdditionalData() == TypeOwnership.EXPLICIT;
   }

   @Override
   public String[] getSupertypes(String typeName) {
      // "Object" is treated as the root, so it and a missing name have no supertypes.
      if (StringUtil.isNullOrEmpty(typeName) || "Object".equals(typeName)) {
         return EMPTY_STRINGS;
      }
      List<String> list = new LinkedList<>();
      String currType = typeName;
      String supertype;
      // Walks supertype links up to the root. Example: A has supertype B and B has an empty
      // supertype, so the list becomes [B], the loop stops on the empty name and "Object" is
      // appended, giving [B, Object]. A type that is not registered ends the walk early, and
      // "Object" is still appended.
      while (!StringUtil.isNullOrEmpty(currType) &&
             !"Object".equals(currType)) {
         DescriptorData<TypeDescriptor,?> data = _typeDescriptorRegister.get(currType);
         if (data == null) {
            break;
         }
         supertype =
            data.getDescriptor().supertype;
         // Detects a loop: if A points to B and B points back to A, the second step finds
         // supertype A equal to typeName and throws; a supertype already in the list throws the
         // same way.
         if (list.contains(supertype) ||
             typeName.equals(supertype)) {
            throw new IllegalStateException(
               "There is a cycle in the type hierarchy of type: " + typeName);
         }
         if (!StringUtil.isNullOrEmpty(supertype)) {
            list.add(supertype);
         }
         currType = supertype;
      }
      // add the root type at the end of the list
      list.add("Object");

      return list.toArray(EMPTY_STRINGS);
   }

   @Override
   public RelationshipDescriptor[] lookUpRelationshipDescriptors
           (String sourceType, String targetType) {
      // descriptors can be queried without a type or with only one of
      // the type parameters
      if (StringUtil.isNullOrEmpty(sourceType) &&
              StringUtil.isNullOrEmpty(targetType)){
         // if both source and target types are not set, we just have to give back everything we have -
         // the whole content of our primary descriptor register
         ArrayList<DescriptorData<RelationshipDescriptor, Object>> descriptors;
         // The values are copied under the lock so that localization runs after the lock is
         // released.
         synchronized (_relationshipsRegister) {
            descriptors = new ArrayList<>(_relationshipsRegister.values());
         }
         return localizeRelationshipDescriptors(descriptors);
      } else {
         boolean checkBySourceRequested = !StringUtil.isNullOrEmpty(sourceType);
         boolean checkByTargetRequested = !StringUtil.isNullOrEmpty(targetType);
         List<DescriptorData<RelationshipDescriptor, Object>> descriptorsBySource =
                 Collections.emptyList();
         List<DescriptorData<RelationshipDescriptor, Object>> descriptorsByTarget =
                 Collections.emptyList();

         // Both index reads happen under one lock, so they reflect the same registry state.
         synchronized (_relationshipsRegister) {
            if (checkBySourceRequested) {
               Map<String, DescriptorData<RelationshipDescriptor, Object>> dataBySource =
                       _relationshipsBySource.get(sourceType);
               if (dataBySource != null) {
                  descriptorsBySource = new ArrayList<DescriptorData<RelationshipDescriptor, Object>>(dataBySource.values());
               }
            }

            if (checkByTargetRequested) {
               Map<String, DescriptorData<RelationshipDescriptor, Object>> dataByTarget =
                       _relationshipsByTarget.get(targetType);
               if (dataByTarget != null) {
                  descriptorsByTarget = new ArrayList<DescriptorData<RelationshipDescriptor, Object>>(dataByTarget.values());
               }
            }
         }

         List<DescriptorData<RelationshipDescriptor, Object>> relevantDescriptors;
         // if only one of the queried types is set - we can use only its corresponding index list above.
         // If not - then we have to return the intersection of descriptors found by their relation to the
         // source type and their relation to the target type.
         if (!checkByTargetRequested) {
            relevantDescriptors = descriptorsBySource;
         } else if (!checkBySourceRequested) {
            relevantDescriptors = descriptorsByTarget;
         } else {
            // retainAll compares with DescriptorData.equals (equal descriptor and localizer);
            // because both indices hold the same instances, a relationship that matches both types
            // is kept. If either index had no entry for its type, the list it contributes is empty
            // and so is the result.
            descriptorsBySource.retainAll(descriptorsByTarget);
            relevantDescriptors = descriptorsBySource;
         }

         return localizeRelationshipDescriptors(relevantDescriptors);
      }
   }


   /**
    * Localizes and casts a collection of descriptors to an Array.
    *
    * @param descriptors
    *    the collection of data entries to be processed and returned
    *    as localized array of {@link RelationshipDescriptor}
    * @return localized Array of {@link RelationshipDescriptor}
    */
   private RelationshipDescriptor[] localizeRelationshipDescriptors
           (Collection<DescriptorData<RelationshipDescriptor, Object>> descriptors) {

      if (descriptors == null || descriptors.isEmpty()){
         return EMPTY_RELATIONSHIP_DESCRIPTORS;
      } else {
         // The output follows the iteration order of the given collection, which comes from
         // HashMap values and so not from registration order.
         List<RelationshipDescriptor> relationshipDescriptors = new LinkedList<>();
         for (DescriptorData<RelationshipDescriptor,Object> data : descriptors) {
            RelationshipDescriptor desc  =  data.getDescriptor();
            desc = (RelationshipDescriptor) desc.buildLocalizedCopy(data.getMessageLocalizer());
            relationshipDescriptors.add(desc);
         }
         return relationshipDescriptors.toArray(
                 new RelationshipDescriptor[relationshipDescriptors.size()]);
      }
   }

   @Override
   public PropertyDescriptor[] lookUpPropertyDescriptors(String providerName){
      List<PropertyDescriptor> list;

      if (StringUtil.isNullOrEmpty(providerName)){
         // With no provider name every provider is included; here a localization failure
         // propagates without the extra context added on the single-provider path.
         list = getAllValuesWithI18NFromAllNestedRegisters(_propertyDescriptorRegister);
      } else {
         Map<String, DescriptorData<PropertyDescriptor,Object>> map
            = _propertyDescriptorRegister.get(providerName);
         if (map == null){
            return EMPTY_PROPERTY_DESCRIPTORS;
         }

         try {
            list = getAllValuesWithI18N(map);
         } catch (MetadataServiceI18nException e) {
            PropertyDescriptor desc = (PropertyDescriptor) e.getDescriptor();
            throw new MetadataServiceI18nException("Failed to localize " +
               PropertyDescriptor.class.getSimpleName() + " for type " + providerName +
               " and property name '" + desc.name + "': " + e.getMessage(), desc);
         }
      }

      int length = list.size();
      if (length == 0) {
         return EMPTY_PROPERTY_DESCRIPTORS;
      }

      return list.toArray(new PropertyDescriptor[length]);
   }

   @Override
   public PropertyDescriptor lookUpPropertyDescriptor(String providerName ,String propertyName) {
      // Returns null for a null argument, an unknown or empty provider, or an unknown property
      // name.
      if (providerName == null || propertyName == null){
         return null;
      }

      Map<String, DescriptorData<PropertyDescriptor,Object>> map  =
         _propertyDescriptorRegister.get(providerName);

      if (map == null || map.isEmpty()) {
         return null;
      }

      try {
         return getValueWithI18N(map, propertyName);
      } catch (MetadataServiceI18nException e) {
         PropertyDescriptor desc = (PropertyDescriptor) e.getDescriptor();
         throw new MetadataServiceI18nException("Failed to localize " +
            PropertyDescriptor.class.getSimpleName() + " for type " + providerName +
            " and property name '" + desc.name + "': " + e.getMessage(), desc);
      }
   }

   /**
    * Appends every provider's localized descriptors into one list, sized initially by the number
    * of providers rather than descriptors.
    */
   private <T extends Descriptor, S> List<T> getAllValuesWithI18NFromAllNestedRegisters(
      Map<String, ? extends Map<String, DescriptorData<T,S>>> nestedRegister) {

      if (nestedRegister == null || nestedRegister.isEmpty()) {
         return Collections.emptyList();
      }
      ArrayList<T> result = new ArrayList<>(nestedRegister.size());
      for (Map<String, DescriptorData<T,S>> map : nestedRegister.values()) {
         getAllValuesWithI18N(map, result);
      }
      return result;
   }

   private <T extends Descriptor, S> List<T> getAllValuesWithI18N(
      Map<String, DescriptorData<T, S>> map) {
      if (map == null || map.isEmpty()) {
         return Collections.emptyList();
      }
      ArrayList<T> result = new ArrayList<>(map.size());
      getAllValuesWithI18N(map, result);
      return result;
   }

   /**
    * Holds the property read lock while iterating, so no registration can write into a
    * LinkedHashMap mid-iteration; the type register passes through here as well and takes the same
    * lock.
    */
   @SuppressWarnings("unchecked")
   private <T extends Descriptor, S> void getAllValuesWithI18N(
      Map<String, DescriptorData<T, S>> map, List<T> result) {

      this._propertyDescriptorLock.readLock().lock();
      try {
         for (DescriptorData<T,S> data : map.values()) {
            result.add((T) data.getDescriptor().buildLocalizedCopy(data.getMessageLocalizer()));
         }
      } finally {
         this._propertyDescriptorLock.readLock().unlock();
      }
   }

   @SuppressWarnings("unchecked")
   private <T extends Descriptor, S> T getValueWithI18N(
      Map<String, DescriptorData<T, S>> map, String key) {
      // These asserts run only when assertions are enabled; the public callers already return
      // early for null arguments.
      assert map != null;
      assert key != null;

      this._propertyDescriptorLock.readLock().lock();
      try {
         DescriptorData<T,S> data = map.get(key);

         if (data == null) {
            return null;
         }

         T td = data.getDescriptor();
         td = (T) td.buildLocalizedCopy(data.getMessageLocalizer());
         return td;
      } finally {
         this._propertyDescriptorLock.readLock().unlock();
      }
   }

   /**
    * Pairs a descriptor with its localizer and optional extra data, which is the TypeOwnership for
    * types and null for relationships and properties.
    */
   private static class DescriptorData<T extends Descriptor, A> {
      private final T _desc;
      private final A _additionalData;
      private final MessageLocalizer _msgLoc;


      // computed and cached lazily; 0 means not computed yet
      private volatile int _cachedHashCode;

      DescriptorData(T desc, MessageLocalizer msgLoc) {
         this(desc, null, msgLoc);
      }

      DescriptorData(T desc, A additionalData, MessageLocalizer msgLoc) {
         if (desc == null) {
            throw new IllegalArgumentException("The descriptor shouldn't be null");
         }
         _desc = desc;
         _additionalData = additionalData;
         _msgLoc = msgLoc;
      }

      T getDescriptor() {
         return _desc;
      }

      A getAdditionalData() {
         return _additionalData;
      }

      MessageLocalizer getMessageLocalizer() {
         return _msgLoc;
      }



      @Override
      public boolean equals(Object obj) {
         if (obj == this) {
            return true;
         }
         if (obj instanceof DescriptorData) {
            DescriptorData<?,?> other = (DescriptorData<?,?>) obj;

            // Equality ignores _additionalData: two entries are equal when their descriptors are
            // equal and their localizers are both null or equal.
            return (this._desc.equals(other._desc) &&
               ((this._msgLoc == null)
                     ?(other._msgLoc == null)
                     :(this._msgLoc.equals(other._msgLoc))));
         }

         return false;
      }

      @Override
      public int hashCode() {
         int hashCode = _cachedHashCode;
         // 0 marks the value as not yet computed, so a formula result of exactly 0 is recomputed
         // on every call; concurrent first calls each compute it from the final fields.
         if (hashCode == 0) {
           hashCode = 17;
           hashCode = 31 * hashCode + _desc.hashCode();
           hashCode = 31 * hashCode + (_msgLoc != null ? _msgLoc.hashCode() : 0);

           _cachedHashCode = hashCode;
         }

         return hashCode;
      }
   }
}
