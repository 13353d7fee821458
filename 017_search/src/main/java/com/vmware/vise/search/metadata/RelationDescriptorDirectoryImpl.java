/*
 * Keeps relation descriptors indexed two ways, by the property they describe and by id, and builds
 * missing ones on demand. A lookup by property that misses creates a pair: the straight relation
 * for that property, and an inverse relation tied to the property of the same name plus "-inverse"
 * on the target type. Both are registered in both maps, and the inverse's query expression is
 * recorded in the property directory. Relations supplied through add are indexed the same way.
 * Listing hides ids named as internal in configuration and keeps relations whose source type fits
 * the requested type.
 */
package com.vmware.vise.search.metadata;

import com.vmware.vise.search.TypeRef;
import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.util.ValidationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to manage a collection of {@link RelationDescriptor}s.
 */
final class RelationDescriptorDirectoryImpl implements RelationDescriptorDirectory {

   private static final Log _logger =
      LogFactory.getLog(RelationDescriptorDirectoryImpl.class);
   /**
    * Keyed by property descriptor and holding both straight and inverse relations; this is the
    * collection that lookupRelationships scans.
    */
   private final ConcurrentMap<PropertyDescriptor, RelationDescriptor>
      _relationshipDescriptors =
         new ConcurrentHashMap<>();
   /**
    * Keyed by relation id, such as A.host and A.host-inverse for one pair; entries are written
    * alongside those of the property map.
    */
   private final ConcurrentMap<String, RelationDescriptor>
      _relationshipDescriptorsById =
         new ConcurrentHashMap<>();
   /**
    * Plain HashSet filled only in the constructor and only read afterwards; it holds the relation
    * ids that listing hides.
    */
   private final Set<String> _internalRelationships =
      new HashSet<>();
   private final TypeRefDirectory _typeRefDirectory;
   private final TypeDescriptorDirectory _typeDirectory;
   private final PropertyDescriptorDirectory _propertyDirectory;

   RelationDescriptorDirectoryImpl(TypeRefDirectory typeRefDirectory,
      TypeDescriptorDirectory typeDirectory,
      PropertyDescriptorDirectory propertyDirectory) {
      ValidationUtil.paramsNotNull(typeRefDirectory, typeDirectory,
         propertyDirectory);
      _typeRefDirectory = typeRefDirectory;
      _typeDirectory = typeDirectory;
      _propertyDirectory = propertyDirectory;

      // Initialize internal relationship names from config
      String[] internalRelationships =
         ConfigSettings.getInternalRelationships();

      for (int i = 0, n = internalRelationships.length; i < n; i++) {
         _internalRelationships.add(internalRelationships[i]);
      }
   }

   @Override
   public RelationDescriptor getRelationDescriptor(String id) {
      if (id == null) {
         return null;
      }

      return _relationshipDescriptorsById.get(id);
   }

   @Override
   public RelationDescriptor getRelationDescriptor(PropertyDescriptor prop) {
      RelationDescriptor relation = _relationshipDescriptors.get(prop);

      if (relation != null) {
         return relation;
      }

      // On a miss, both the straight and inverse relations are built and cached, so a later call
      // for either property is served from the map; the caller gets the straight one.
      RelationDescriptor newRelationship =
         createRelationshipDescriptor(prop);

      return newRelationship;
   }

   private RelationDescriptor createRelationshipDescriptor(
      PropertyDescriptor descriptor) {
      // Find inverse property
      PropertyDescriptor invProp = getInversePropertyDescriptor(descriptor);

      String typeExpr = getTypeExpr(descriptor.getType());
      @SuppressWarnings("unused")
      String propertyQueryExpression =
         MetadataUtil.getQueryExpression(descriptor);

      // The id is provider, dot, property name: provider A with property host gives A.host, and
      // the inverse gets A.host-inverse; each relation names the other as its inverse.
      String relationId = descriptor.getProvider() + "." + //$NON-NLS-1$
            descriptor.getName();

      // The straight relation leads to the property's type, so its type expression is built from
      // that type.
      RelationDescriptor straightDescriptor =
         new RelationDescriptorImpl(relationId, relationId + "-inverse",
            descriptor.getName(), typeExpr);
      _relationshipDescriptorsById.put(straightDescriptor.getId(),
         straightDescriptor);
      _relationshipDescriptors.put(descriptor, straightDescriptor);

      // The inverse relation leads back to the provider type, so its expression is built from the
      // provider.
      String invTypeExpr = getTypeExpr(descriptor.getProvider());
      RelationDescriptor inverseDescriptor =
         new RelationDescriptorImpl(relationId + "-inverse", relationId,
            invProp.getName(), invTypeExpr);
      _relationshipDescriptorsById.put(inverseDescriptor.getId(),
         inverseDescriptor);
      // The inverse is indexed by its own property; then its query expression, derived from the
      // inverse descriptor just built, is stored on that property in the property directory.
      _relationshipDescriptors.put(invProp, inverseDescriptor);

      // Save inverse property query expression
      _propertyDirectory.setQueryExpression(invProp,
         MetadataUtil.getQueryExpression(inverseDescriptor));

      return straightDescriptor;
   }

   public List<RelationDescriptor> getRelationDescriptors(
      String relationshipSource) {
      // Public listing always hides internal relation ids.
      boolean filterOutInternalRelations = true;
      List<RelationDescriptor> descriptors = lookupRelationships(
         relationshipSource, filterOutInternalRelations);
      return descriptors;
   }

   /**
    * Registers supplied relations under the property found by name on their source type, and under
    * their id. A later entry with the same property or id replaces the earlier one, and null
    * entries are logged and skipped.
    */
   void add(List<RelationDescriptor> relationships) {
      if (relationships == null) {
         return;
      }
      for (RelationDescriptor relationship : relationships) {
         if (relationship == null) {
            _logger.warn(
               "Null RelationDescriptor ignored in the properties list."); //$NON-NLS-1$
            continue;
         }
         String providerType = relationship.getSourceType();
         String propName = relationship.getPropertyName();
         PropertyDescriptor propDescriptor =
            _propertyDirectory.getPropertyDescriptor(propName, providerType);
         _relationshipDescriptors.put(propDescriptor, relationship);
         _relationshipDescriptorsById.put(relationship.getId(), relationship);

      }
   }

   /** @pre descriptor != null */
   private PropertyDescriptor getInversePropertyDescriptor(
      PropertyDescriptor descriptor) {
      assert descriptor != null;

      // The inverse property has the same name with "-inverse" appended and is looked up on the
      // target type rather than on the provider.
      String propName = descriptor.getName() + "-inverse"; //$NON-NLS-1$
      String targetType = descriptor.getType();
      PropertyDescriptor invProp =
         _propertyDirectory.getPropertyDescriptor(propName, targetType);
      return invProp;
   }

   private List<RelationDescriptor> lookupRelationships(
      String relationshipSource, boolean filterOutInternalRelations) {
      // A null source means the root type.
      if (relationshipSource == null) {
         relationshipSource = TypeRefUtils.ROOT_TYPEREF.getName();
      }

      List<RelationDescriptor> relations = new ArrayList<>();

      for (RelationDescriptor descriptor : _relationshipDescriptors.values()) {

         if (filterOutInternalRelations
            && _internalRelationships.contains(descriptor.getId())) {
            continue;
         }

         TypeRef sourceDescriptorTypeRef =
            _typeRefDirectory.getTypeRef(relationshipSource);
         TypeRef relatedDescriptorTypeRef =
            _typeRefDirectory.getTypeRef(MetadataUtil
               .getSourceType(descriptor, _propertyDirectory));
         // A relation is kept when its source type is the requested type or assignable to it; the
         // requested TypeRef is the same on every pass.
         if (sourceDescriptorTypeRef.isAssignableFrom(relatedDescriptorTypeRef)) {
            relations.add(descriptor);
         }
      }
      // The order follows the concurrent map's iteration and is not fixed; the returned list
      // cannot be modified.
      return Collections.unmodifiableList(relations);
   }

   private String getTypeExpr(String typeName) {
      String typeExpr = null;
      if (typeName != null) {
         TypeDescriptor typeDesc = _typeDirectory.getTypeDescriptor(typeName);
         typeExpr = MetadataUtil.getQueryExpression(typeDesc);
      }

      if (typeExpr == null) {
         // Default fallback when a type expression cannot be obtained.
         typeExpr = "/*";
      }
      return typeExpr;
   }

}
