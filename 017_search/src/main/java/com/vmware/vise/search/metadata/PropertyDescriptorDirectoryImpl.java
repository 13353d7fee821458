package com.vmware.vise.search.metadata;

import com.vmware.vise.metadata.Units;
import com.vmware.vise.search.QueryExprInfo;
import com.vmware.vise.search.TypeRef;
import com.vmware.vise.search.impl.TypeRefDirectory;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.util.KeyValuePair;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Store of {@link PropertyDescriptor}s.
 *
 */
final class PropertyDescriptorDirectoryImpl implements
                  PropertyDescriptorDirectory, DescriptorDirectoryStoreAccess<PropertyDescriptor> {

   private final static Log _logger =
         LogFactory.getLog(PropertyDescriptorDirectoryImpl.class);

   /** Access to type information, used to look for APIs from ancestor types */
   private final TypeRefDirectory          _typeRefDirectory;

   /** [<marked> type, property name] -> Datadescriptor of built-in property.
    * Built-in properties are applicable to all object types, and as such all
    * built-in property types are registered against {@link TypeRefUtils#ROOT_TYPEREF} only. */
   private final ConcurrentMap<KeyValuePair<String, String>, DescriptorData<PropertyDescriptor>>
                              _builtInProps = new ConcurrentHashMap<>();

   /** [type, property name] -> descriptor info. */
   private final ConcurrentMap<KeyValuePair<String, String>, DescriptorData<PropertyDescriptor>> _predefinedProps =
         new ConcurrentHashMap<>();

   /** [type, property name] -> auto generated property descriptor. */
   private final ConcurrentMap<KeyValuePair<String, String>, PropertyDescriptor> _autogenProps
                                                                   = new ConcurrentHashMap<>();

   /** type -> stored descriptor for textual properties (minus duplicates) */
   private final ConcurrentMap<TypeRef, List<DescriptorData<PropertyDescriptor>>>
                              _textualPropsByType = new ConcurrentHashMap<>(6);

   PropertyDescriptorDirectoryImpl(TypeRefDirectory typeRefDirectory) {
      // The directory is required, because every supertype and textual lookup resolves type names
      // through it.
      ValidationUtil.paramsNotNull(typeRefDirectory);
      _typeRefDirectory = typeRefDirectory;
   }

   @Override
   public boolean hasPreDefinedDescriptor(String type, String property) {
      if (Strings.isNullOrEmpty(property)) {
         throw new IllegalArgumentException("Property name has to be specified.");
      }

      // A null type means the root type, the same key under which built-ins are registered.
      if (type == null) type = TypeRefUtils.ROOT_TYPEREF.getName();

      KeyValuePair<String, String> typePropPair =
            new KeyValuePair<String, String>(type, property);
      KeyValuePair<String, String> builtInKey = makeBuiltInPropKey(property);
      return (_predefinedProps.containsKey(typePropPair) || _builtInProps.containsKey(builtInKey));
   }

   @Override
   public PropertyDescriptor getPropertyDescriptor(String property, String type)
   {
      return getPropertyDescriptor(property, type, null);
   }

   @Override
   public PropertyDescriptor getPropertyDescriptor(String property, String type, String
         modelCanonicalName)
   {
      if (Strings.isNullOrEmpty(property)) {
         throw new IllegalArgumentException("Name of the property has to be specified.");
      }

      // A null type means the root type, so only root-level and built-in descriptors match
      // directly.
      if (type == null) type = TypeRefUtils.ROOT_TYPEREF.getName();

      //search for the case when property descriptor is already registered
      PropertyDescriptor propDesc = getPropertyDescriptorFromCache(type, property, true);

      //if not found, check if one can be taken from ancestor (applies for common properties)
      if (propDesc == null) {
         TypeRef typeRef = _typeRefDirectory.getTypeRef(type);
         // Supertypes are searched first, and built-ins are checked only after them.
         propDesc = getPropertyFromSupertype(typeRef, property);
      }
      PropertyDescriptor propertyDescriptor;
      //if property descriptor is available (either found explicitly or from ancestor)
      if (propDesc != null) {

         propertyDescriptor = transformPropertyDescriptorByNameMetadataIfNeeded(propDesc, type,
               property);

         /*
          * The inherited properties propertyDescriptor could be different for different
          * object types, so even if each model declares properties with the
          * same property name they could end up sharing same property descriptor.
          * The following check ensures that we always have the correct
          * model name reference
          */
         //if model canonical name is null, provided model name should be null as well
         boolean modelNameDiffers = modelCanonicalName == null ?
               propertyDescriptor.getProviderResourceModelCanonicalName() != null :
               !modelCanonicalName.equals(propertyDescriptor.getProviderResourceModelCanonicalName());
         // The wrapper changes only the model canonical name. It is not cached, so every
         // mismatching call allocates a new one, and the shared descriptor is left untouched.
         if (modelNameDiffers) {
            propertyDescriptor = new PropertyDescriptorWrapper(propertyDescriptor, modelCanonicalName);
         }
      } else {
         //we should create a new property descriptor
         //if not found
         propertyDescriptor = newPropertyDescriptor(type, property, modelCanonicalName);
      }

      return propertyDescriptor;
   }

   @Override
   public PropertyDescriptor getPropertyDescriptorIfComputed(String property, String type) {
      if (Strings.isNullOrEmpty(property)) {
         throw new IllegalArgumentException("Name of the property has to be specified.");
      }

      // A null type means the root type.
      if (type == null) type = TypeRefUtils.ROOT_TYPEREF.getName();

      KeyValuePair<String, String> typePropPair = new KeyValuePair<>(type, property);

      DescriptorData<PropertyDescriptor> descriptor =
            _predefinedProps.get(typePropPair);

      if (descriptor == null) {
         descriptor = _builtInProps.get(makeBuiltInPropKey(property));
      }

      // Only predefined entries for this exact type and exact built-ins are checked. A
      // non-computed match returns null just like a missing one.
      if (descriptor != null && descriptor.getDescriptor().isComputed()) {
         return descriptor.getDescriptor();
      }

      return null;
   }

   @Override
   public List<PropertyDescriptor> getPropertyDescriptors(String type) {
      List<PropertyDescriptor> list;

      if (type == null) {
         // Each descriptor is stored under its name and under every alias, so these values contain
         // the same data several times.
         list = DescriptorData.extractDescriptors(_predefinedProps.values());
      } else {
         list = new ArrayList<>();

         //note that we iterate over _predefinedProps instead of _builtInProps
         for (KeyValuePair<String, String> existingType : _predefinedProps.keySet()) {
            // Built-ins are never included. A descriptor with aliases appears once for its name
            // and once for each alias, because each is a separate key.
            if (type.equals(existingType.getKey())) {
               DescriptorData<PropertyDescriptor> descriptorData =
                                  _predefinedProps.get(existingType);
               list.add(descriptorData.getDescriptor());
            }
         }
      }

      return list;
   }

   @Override
   public List<PropertyDescriptor> getTextualPropertyDescriptors(String type) {
      //check in _textualPropsByType for pre-computed list
      TypeRef searchedType = _typeRefDirectory.getTypeRef(type);
      // Check-then-put is not atomic. Two threads may both compute the list, and the later put
      // wins. Only clearAll drops these cached lists.
      List<DescriptorData<PropertyDescriptor>> propsCache =
            _textualPropsByType.get(searchedType);

      //if property descriptors have not been previously calculated compute them
      if (propsCache == null) {

         //predefined properties for the base String type
         TypeRef baseType = TypeRefUtils.STRING_TYPEREF;

         //computing a textual facet of property descriptors
         propsCache = harvestPropertyDescriptorsFor(searchedType, baseType,
               new Pair<>(PropertyDescriptorOption.TEXT_SEARCH.toString(), true));

         //store descriptors by type
         _textualPropsByType.put(searchedType, propsCache);
      }

      return DescriptorData.extractDescriptors(propsCache);
   }

   @Override
   public void setQueryExpression(PropertyDescriptor desc, String queryExpression) {
      KeyValuePair<String, String> pair = new KeyValuePair<String, String>(desc.getProvider(),
            desc.getName());

      //create a full descriptor with the new query expression
      List<QueryExprInfo> queryExprList = MetadataUtil.getDefaultQueryInfo(queryExpression);
      PropertyDescriptor updatedDescriptor = PropertyDescriptorImpl.createPropertyDescriptor(
            desc.getProvider(),
            desc.getName(),
            desc.getType(),
            queryExprList,
            desc.getInapplicableOperators(),
            desc.getStatus(),
            desc.getProviderResourceModelCanonicalName());

      DescriptorData<PropertyDescriptor> data = _predefinedProps.get(pair);

      if (data != null) {
         DescriptorData<PropertyDescriptor> newData =
               new DescriptorData<>(updatedDescriptor,
                     data.getMessageLocalizer());
         // Only the entry under the descriptor's name is replaced. Keys stored for its aliases
         // keep the previous descriptor.
         _predefinedProps.put(pair, newData);
      } else if (_autogenProps.containsKey(pair)) {
         _autogenProps.put(pair, updatedDescriptor);
      }
   }

   @Override
   public void addAll(Collection<PropertyDescriptor> descriptors,
         MessageLocalizer messageLocalizer) {
      addDescriptorsTo(_predefinedProps, descriptors, messageLocalizer);
   }

   @Override
   public void clearAll() {
      _predefinedProps.clear();
      _autogenProps.clear();

      _textualPropsByType.clear();
   }

   void addBuiltin(List<PropertyDescriptor> descriptors, MessageLocalizer messageLocalizer) {
      addDescriptorsTo(_builtInProps, descriptors, messageLocalizer);
   }

   private void addDescriptorsTo(
         ConcurrentMap<KeyValuePair<String, String>, DescriptorData<PropertyDescriptor>> props,
         Collection<PropertyDescriptor> descriptors,
         MessageLocalizer messageLocalizer) {
      // A null collection is ignored without logging.
      if (descriptors == null) {
         return;
      }

      for (PropertyDescriptor desc : descriptors) {
         // A null element is logged and skipped, and the rest of the collection is still
         // registered.
         if (desc == null) {
            _logger.warn("Null PropertyDescriptor ignored in the properties list.");
            continue;
         }

         String provider = desc.getProvider();
         DescriptorData<PropertyDescriptor> data = new DescriptorData<>(desc, messageLocalizer);
         // Name and aliases share one DescriptorData instance. A later registration with the same
         // provider and name replaces the earlier one.
         props.put(new KeyValuePair<>(provider, desc.getName()), data);
         for (String alias : desc.getAliases()) {
            props.put(new KeyValuePair<>(provider, alias), data);
         }
      }
   }

   /** Look for property descriptor in the cache of registered property types only.
    *
    * @param type the type name of supertype (it can be and interface).
    * @param property the name of the property. It can be regular property: name,
    * or a sort property: name|a
    * @param autoGenerated if true, this method searches even in the list of auto-generated
    *                      property descriptors.
    * @return the property descriptor, if found, or null;
    */
   private PropertyDescriptor getPropertyDescriptorFromCache(String type, String property,
                                                             boolean autoGenerated) {
      assert (type != null);
      assert (property != null);
      //search in pre-defined properties
      KeyValuePair<String, String> typePropPair = new KeyValuePair<String, String>(type, property);

      DescriptorData<PropertyDescriptor> descriptorData =
            _predefinedProps.get(typePropPair);

      if (descriptorData != null) {
         return descriptorData.getDescriptor();
      }

      //search in auto-generated properties
      if (autoGenerated) {
         PropertyDescriptor pd = _autogenProps.get(typePropPair);
         if (pd != null) return pd;
      }

      /*
       * Property names may carry meta information (e.g. for sort properties).
       * If so, strip it off and look for the descriptor registered under the
       * plain property name.
       */
      PropertyDescriptor propertyDescriptor = null;
      String strippedOffPropertyName = PropertyDescriptorImpl.PropertyDescriptorUtils.stripOffMetaInfoFromPropName(
            property);
      // Recursion stops once stripping no longer changes the name. For example, "name|a" is
      // retried as "name", which is then looked up as is.
      if (!property.equals(strippedOffPropertyName)) {
         propertyDescriptor = getPropertyDescriptorFromCache(type, strippedOffPropertyName,
               autoGenerated);
      }

      return propertyDescriptor;
   }

   /** Look for a property of a given name and type among properties declared by
    * ancestors, falling back to built-in properties.
    * @param typeRef type of the object where property name should be looked for.
    * @param propertyName the name of the property. It can be regular property: name,
    * or a sort property: name|a
    * @return the property descriptor, if found, or null;
    */
   private PropertyDescriptor getPropertyFromSupertype(TypeRef typeRef, String propertyName) {
      assert (typeRef != null);
      assert (propertyName != null);

      /*
       * 1. Initialize the set with the explicitly declared supertypes of the given type.
       */
      String[] supertypesName = typeRef.getSuperTypes();
      // The set starts with the direct supertypes only. Names are resolved through the directory.
      Set<TypeRef> tmpSuperTypes = new HashSet<TypeRef>(supertypesName.length);
      for (String superType : supertypesName) {
         tmpSuperTypes.add(_typeRefDirectory.getTypeRef(superType));
      }

      /*
       * 2. We need to explore the lowest hierarchy levels first, that is,
       * the currently removed leaves from the set
       */
      Queue<TypeRef> supertypes = TypeRefUtils.removeLeafNodes(tmpSuperTypes);

      //3. Look for the property in all the supertypes, level by level
      while (!supertypes.isEmpty()) {

         TypeRef supertype = supertypes.poll();

         PropertyDescriptor propertyDesc = getPropertyDescriptorFromCache(supertype.getName(),
            propertyName, false);
         if (propertyDesc != null) {
            return propertyDesc;
         }

         //If not found and queue has been read in this round, read supertypes again and check
         if (supertypes.isEmpty()) {
            // The loop ends only when removeLeafNodes returns an empty queue. Supertypes polled
            // earlier in this round have already been searched, so each call yields the next level
            // up.
            supertypes = TypeRefUtils.removeLeafNodes(tmpSuperTypes);
         }
      }

      //4. If we are here, we have not found explicit direct supertype for the predefined property.
      // Let's see if there is a built-in property
      KeyValuePair<String, String> builtInKey = makeBuiltInPropKey(propertyName);
      // The built-in key uses the name as given, not the stripped one, so "name|a" matches only a
      // built-in registered under "name|a".
      DescriptorData<PropertyDescriptor> descriptorData = _builtInProps.get(builtInKey);

      return descriptorData == null ? null : descriptorData.getDescriptor();
   }

   /**
    * Creates an instance of {@link PropertyDescriptor} for property with {@code name} if
    * property is missing in properties cache handled by current {@link PropertyDescriptorDirectory}.
    *
    * @param provider name of the {@link PropertyDescriptor}'s provider.
    * @param name name of new {@link PropertyDescriptor} that has to be created.
    * @param modelCanonicalName canonical name of the provider resource model.
    * @return created {@link PropertyDescriptor} instance.
    */
   private PropertyDescriptor newPropertyDescriptor(String provider, String name,
         String modelCanonicalName) {
      assert (name != null);

      PropertyDescriptor desc = PropertyDescriptorImpl.createPropertyDescriptor(provider, name,
            null, null, null, null, modelCanonicalName);

      KeyValuePair<String, String> key = new KeyValuePair<>(provider, name);
      // putIfAbsent makes concurrent callers share one instance, and the first one wins. Its model
      // canonical name therefore comes from the first creator. Later callers with another model
      // name get a wrapper from the caller.
      PropertyDescriptor oldDesc = _autogenProps.putIfAbsent(key, desc);
      if (oldDesc != null) {
         desc = oldDesc;
      }

      return desc;
   }

   private PropertyDescriptor transformPropertyDescriptorByNameMetadataIfNeeded(
         PropertyDescriptor propertyDesc, String type, String propertyName) {
      if (propertyDesc == null) {
         return null;
      }

      assert (type != null);
      assert (propertyName != null);

      PropertyDescriptor transformedPropertyDesc = propertyDesc;
      // The descriptor is transformed only when it was found under a name that is neither its own
      // name nor an alias. A stripped sort name is one such case.
      if (!propertyName.equals(propertyDesc.getName())
            && !ArrayUtil.contains(propertyName, propertyDesc.getAliases())) {
         transformedPropertyDesc =
               PropertyDescriptorImpl.PropertyDescriptorUtils
                     .transformPropertyDescriptorByNameMetadata(propertyDesc, type,
                           propertyName);

         // The identity check means nothing is cached when no transformation took place. The key
         // uses the transformed descriptor's provider, not the requested type.
         if (transformedPropertyDesc != propertyDesc) {
            KeyValuePair<String, String> key = new KeyValuePair<>(transformedPropertyDesc.getProvider(), propertyName);
            PropertyDescriptor oldDesc = _autogenProps.putIfAbsent(key, transformedPropertyDesc);
            if (oldDesc != null) {
                transformedPropertyDesc = oldDesc;
            }
         }
      }

      return transformedPropertyDesc;
   }

   private List<DescriptorData<PropertyDescriptor>> harvestPropertyDescriptorsFor(TypeRef type,
         TypeRef dataType, Pair<String, Boolean> optionPair)
   {
      assert (type != null);
      assert (dataType != null);

      Set<String> propertyNames = new HashSet<>();
      List<DescriptorData<PropertyDescriptor>> outputList = new ArrayList<>();

      for (DescriptorData<PropertyDescriptor> currentDataDescriptor : _predefinedProps.values()) {

         PropertyDescriptor currentPropertyDescriptor = currentDataDescriptor.getDescriptor();

         TypeRef providerType = _typeRefDirectory.getTypeRef(currentPropertyDescriptor.getProvider());
         TypeRef valueType = _typeRefDirectory.getTypeRef(currentPropertyDescriptor.getType());
         String optionKey = optionPair.first;
         Boolean supportedValue = optionPair.second;

         String optionTagValue = currentPropertyDescriptor.getTags().get(optionKey);

         // All four conditions must hold. The value type must be assignable to dataType, and the
         // provider type must be the searched type or one of its ancestors. The tag must equal the
         // literal text of the Boolean, for example "true". The name must not be taken yet.
         // Because the add runs last, a name is claimed only by a matching descriptor.
         if (dataType.isAssignableFrom(valueType)
               && providerType.isAssignableFrom(type)
               && supportedValue.toString().equals(optionTagValue)
               && propertyNames.add(currentPropertyDescriptor.getName())) {
               outputList.add(currentDataDescriptor);
         }
      }

      return outputList;
   }

   private static KeyValuePair<String, String> makeBuiltInPropKey(String property) {
      // Built-ins are keyed under the root type name only, so one built-in applies to every type.
      return new KeyValuePair<String, String>(TypeRefUtils.ROOT_TYPEREF.getName(), property);
   }

   /**
    * Wrapper to disguise original descriptors as different model objects.
    */
   private static class PropertyDescriptorWrapper implements PropertyDescriptor {
      private final PropertyDescriptor _originalDescriptor;
      private final String _providerResourceModelCanonicalName;

      public PropertyDescriptorWrapper(PropertyDescriptor propertyDescriptor,
            String providerResourceModelCanonicalName) {
         // Only the wrapped descriptor must be non-null. The model canonical name may be null.
         ValidationUtil.paramsNotNull(propertyDescriptor);
         _originalDescriptor = propertyDescriptor;
         _providerResourceModelCanonicalName = providerResourceModelCanonicalName;
      }

      @Override
      public List<QueryExprInfo> getQueryExpressions() {
         return _originalDescriptor.getQueryExpressions();
      }

      @Override
      public Map<String, String> getTags() {
         return _originalDescriptor.getTags();
      }

      @Override
      public String getStatus()
      {
         return _originalDescriptor.getStatus();
      }

      @Override
      public String getName() {
         return _originalDescriptor.getName();
      }

      @Override
      public String getSimpleName() {
         return _originalDescriptor.getSimpleName();
      }

      @Override
      public String getProvider() {
         return _originalDescriptor.getProvider();
      }

      @Override
      public String getProviderResourceModel() {
         return _originalDescriptor.getProviderResourceModel();
      }

      @Override
      public String getProviderResourceModelCanonicalName() {
         // This is the only value not delegated to the wrapped descriptor.
         return _providerResourceModelCanonicalName;
      }

      @Override
      public String getType() {
         return _originalDescriptor.getType();
      }

      @Override
      public boolean isMultiCardinality() {
         return _originalDescriptor.isMultiCardinality();
      }

      @Override
      public String[] getAliases() {
         return _originalDescriptor.getAliases();
      }

      @Override
      public String getTitle() {
         return _originalDescriptor.getTitle();
      }

      @Override
      public Units getUnit() {
         return _originalDescriptor.getUnit();
      }

      @Override
      public Units getDisplayForm() {
         return _originalDescriptor.getDisplayForm();
      }

      @Override
      public boolean isComputed() {
         return _originalDescriptor.isComputed();
      }

      @Override
      public boolean isUnsupportedPropertySortable() {
         return _originalDescriptor.isUnsupportedPropertySortable();
      }

      @Override
      public String getInapplicableOperators() {
         return _originalDescriptor.getInapplicableOperators();
      }

      @Override
      @Deprecated
      public String getPath() {
         return _originalDescriptor.getPath();
      }

      @Override
      public Set<String> getDependencyResourceModels() {
         return _originalDescriptor.getDependencyResourceModels();
      }

      @Override
      public List<Restriction> getValueSpace() {
         return _originalDescriptor.getValueSpace();
      }
   }

}
