package com.vmware.vise.search.impl;

import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.ComplexType;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.Util;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vise.search.PropertyInfo;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.ValueEx;
import com.vmware.vise.search.metadata.PropertyDescriptor;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.xml.NamespaceUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unmarshaller for VMODL property values. Extracts the property value for the
 * currently parsed XML element (if there is any) and moves the stream to the
 * next element.
 */
final class VmodlPropertyUnmarshaller implements PropertyUnmarshaller {

   private static final Logger _logger = LoggerFactory.getLogger(VmodlPropertyUnmarshaller.class);

   /**
    * Minimal VmodlField describing the property currently being unmarshalled.
    */
   private static class VmodlProperty implements VmodlField {

      private String _name;
      private VmodlType _type;
      private CollectionType _collectionType;

      public VmodlProperty(String name, VmodlType type) {
         _name = name;
         _type = type;
      }

      @Override
      public String getName() {
         return _name;
      }

      public String getWsdlName() {
         return _name;
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#getType()
       */
      @Override
      public VmodlType getType() {
         return _type;
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#getLinkType()
       */
      public VmodlType getLinkType() {
         return _type;
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#getVersion()
       */
      public VmodlVersion getVersion() {
         // Relies on a non-null type. getDeclaredType substitutes the Object type when resolution
         // yields null.
         return _type.getVersion();
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#GetPrivilegeId()
       */
      public String GetPrivilegeId() {
         return null;
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#isOptional()
       */
      public boolean isOptional() {
         return false;
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#isLink()
       */
      public boolean isLink() {
         return false;
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#isLinkable()
       */
      public boolean isLinkable() {
         return false;
      }

      /*
       * (non-Javadoc)
       *
       * @see
       * com.vmware.vim.vmomi.core.types.VmodlField#isVisible(com.vmware.vim.
       * vmomi.core.types.VmodlVersion)
       */
      public boolean isVisible(VmodlVersion version) {
         return _type.IsVisible(version);
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#getManagedObjectType()
       */
      public VmodlType getManagedObjectType() {
         return _type;
      }

      /*
       * (non-Javadoc)
       *
       * @see com.vmware.vim.vmomi.core.types.VmodlField#isSecret()
       */
      public boolean isSecret() {
         return false;
      }

      @Override
      public CollectionType getCollectionType() {
         // The collection type comes from the annotations on VmodlProperty itself, not on the
         // wrapped type. It is computed lazily once per instance.
         if(_collectionType == null) {
            _collectionType = Util.computeCollectionType(Util
                  .mapAnnotations(this.getClass().getAnnotations()));
         }
         return _collectionType;
      }
   }

   private final VmodlTypeMap _typeMap;
   private final ConcurrentHashMap<String, VmodlType> _cache;
   private final Unmarshaller _unmarshaller;

   private static final String TYPED_PROPERTY = "@type";

   /*
    * Pattern to match the components of a typed property descriptor. For
    * example, in the string "config[@type='VMwareDVSConfigInfo']", will match
    * "VMwareDVSConfigInfo".
    */
   private static final Pattern EXTRACT_TYPED_PROPERTY_PATTERN = Pattern
         .compile(".+\\[" + TYPED_PROPERTY + "=['\"](\\w+)['\"]\\]");

   /**
    * Used to toggle the logging of the contents of the VmodlTypeMap instance,
    * which is used inside this class. It must be be modified only through
    * compareAndSet (CAS) operation. If CAS fails (otherwise stated as: the
    * value of the flag is not the same as the expected one), the logging must
    * not take place.
    */
   private static final AtomicBoolean _vmodlTypeMapContentsHaveBeenLogged = new AtomicBoolean(false);

   /**
    * Constructor, initializes the type map and the cache.
    */
   public VmodlPropertyUnmarshaller(Unmarshaller unmarshaller) {
      ValidationUtil.paramsNotNull(unmarshaller);
      this._typeMap = VmodlTypeMap.Factory.getTypeMap();
      this._cache = new ConcurrentHashMap<String, VmodlType>();
      this._unmarshaller = unmarshaller;
   }

   /**
    * @see PropertyUnmarshaller#getValue(PropertyInfo, XMLStreamReader)
    * @throws XMLStreamException
    */
   @Override
   public ValueEx<Object> getValue(PropertyInfo property, XMLStreamReader reader) throws XMLStreamException {
      String localName = XMLUtil.unescapeXmlTag(reader.getLocalName());

      String providerType = property.getProvider();
      // The early null returns here and below leave the reader where it is. Only the type failure
      // below skips the element.
      if (providerType == null) {
         return new ValueEx<>(null);
      }
      String pathElement = getPropertyPath(property);
      if (pathElement == null) {
         return new ValueEx<>(null);
      }

      VmodlType type;
      // The default value to be returned
      Class<?> clazz = null;
      try {
         type = getDeclaredType(providerType, pathElement);
      } catch (IllegalArgumentException iae) {
         _logger.warn("Cannot compute type for property `{}': {}. Property skipped by the unmarshaller.",
               localName, iae.getMessage());
         _logger.debug("", iae);
         // Skips the element so the caller continues with the next one.
         UnmarshallingUtil.moveReaderUntilStartOrEndElement(reader);
         return new ValueEx<>(null);
      }
      try {
         // If the reader is not on a start element, the method returns null itself, not a ValueEx,
         // so callers must handle both forms.
         if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
            List<?> deserializedValue = deserializeVmodlField(reader, type);
            Object propertyValue = convertListToValue(deserializedValue, property);
            // This resolves the provider type, not the property type. If the provider type is
            // unknown, getFormattedValue discards the value and returns null.
            VmodlType vmodlType = determineVmodlType(providerType);
            if (vmodlType != null) {
               clazz = vmodlType.getTypeClass();
            }
            propertyValue = getFormattedValue(propertyValue, vmodlType, providerType, localName);
            return new ValueEx<>(propertyValue, clazz);
         }
      } catch (XMLStreamException e) {
         // A stream error leaves the reader unusable, so it is rethrown instead of being wrapped.
         _logger.error(formatErrorMsg(providerType, localName), e);
         throw e;
      } catch (UnmarshallException ue) {
         // Don't let the unmarshaller bail out if a single property is broken.
         // Let the property loading code decide how to handle this.
         _logger.error(formatErrorMsg(providerType, localName), ue);
         // clazz is still null here because only deserialization throws this, and that happens
         // before clazz is set.
         return new ValueEx<>(null, clazz, ue);
      }
      return null;
   }

   private Class<?> getVMODLClassType(PropertyInfo property) {
      // let's try to obtain the required java type from the property descriptor
      // which is
      // populated from the complex type annotations.
      String type = property.getType();
      if (type != null) {
         try {
            return Class.forName(type);
         } catch (ClassNotFoundException e) {
            _logger.debug("Property type `{}' for `{}' is not a Java class type, falling back to VmodlTypeMap ({}: {})",
                  type, property.getName(), e.getClass().getName(), e.getMessage());
            // continue
         }
      }
      // if the above didn't return the job is done let's try reflection via
      // VmodlTypeMap
      String path = getPropertyPath(property);
      // This provider and path pair was already resolved in getValue, so it is normally served
      // from the cache.
      VmodlType declaredType = getDeclaredType(property.getProvider(), path);
      Class<?> vmodlClass = declaredType.getTypeClass();
      // For arrays the component class is used so that toTypedArray builds String[], not
      // String[][].
      if (declaredType instanceof VmodlArrayType) {
         vmodlClass = ((VmodlArrayType) declaredType).getComponentType().getTypeClass();
      }
      return vmodlClass;
   }

   /**
    * Transforms the list of objects, read from the stream to an appropriate
    * array. The uncertainty is introduced when one property points to the
    * return value of a method call like, e.g. { vm/getDatastores, vm, etc.}. In
    * such cases a list containing one object - the actual array is constructed.
    * Otherwise the list contains objects of the same type, which we are
    * expecting from the property type.
    *
    * @param list - a list to be converted
    * @param property - the property whose type is used for the conversion
    * @return result - the converted list in appropriate type.
    */
   private Object convertListToValue(List<?> list, PropertyInfo property) {
      assert list != null;
      assert property != null;
      Object result = null;

      // Primitive types, identified as non-isMultiCardinality: have been
      // unmarshalled into Collections. This method set pulls out the single
      // primitive value from a collection having a single element.
      if (list.size() > 0 && !property.isMultiCardinality()) {
         return list.get(0);
      }

      if (list.size() >= 1 && list.get(0) instanceof Object[]) {
         // asserted that a one-element-list that contains an array of values
         // (example is the return of uplinkPorts for DSV)
         assert list.size() == 1;
         result = list.get(0);
      } else {
         result = ArrayUtil.toTypedArray(list, getVMODLClassType(property));
      }
      // Empty lists and empty arrays are both reported as null.
      if (ArrayUtil.isNullOrEmpty((Object[]) result)) {
         result = null;
      }

      return result;
   }

   /**
    * Resolves the VMODL type of the given provider type.
    */
   private VmodlType determineVmodlType(String providerType) {
      String type = NamespaceUtil.getUnqualifiedTypeName(providerType);
      VmodlType vmodlType = _typeMap.getVmodlType(type);
      return vmodlType;
   }

   private Object getFormattedValue(Object propertyValue, VmodlType vmodlType, String providerType,
         String propertyName) {
      if (vmodlType == null) {
         return null;
      }
      Class<?> clazz = vmodlType.getTypeClass();
      // Unescape the special characters(@#$%^ ...) in the name of vim entity
      // eg. a virtual machine name or port group name which is escaped with
      // empty space in the vCenter Server.
      if (propertyValue instanceof String && ManagedEntity.class.isAssignableFrom(clazz)
            && "name".equals(propertyName)) {
         return MixedUtil.unescapeVimEntityNameSpecialChars((String) propertyValue);
      }

      // Escape special character for DVS portgroups. Unescape the
      // special characters ( &, <, > ... ) when fetch the name of DVS portgroup
      // from vCenter Server.
      if (propertyValue instanceof String && "DistributedVirtualPortgroup".equals(providerType)
            && "config.name".equals(propertyName)) {
         return MixedUtil.unescapeVimEntityNameSpecialChars((String) propertyValue);
      }

      // Unescape the special characters(@#$%^ ...) in the name of virtual
      // machine which is escaped with empty space in the vCenter Server.
      if (propertyValue instanceof String && "VirtualMachine".equals(providerType)
            && "config.name".equals(propertyName)) {
         return MixedUtil.unescapeVimEntityNameSpecialChars((String) propertyValue);
      }
      if (propertyValue instanceof DistributedVirtualPortgroup.ConfigInfo) {
         // The "special character escape" story has been extended to the
         // DistributedVirtualPortgroup.ConfigInfo instances also.
         DistributedVirtualPortgroup.ConfigInfo ci = (DistributedVirtualPortgroup.ConfigInfo) propertyValue;
         // Unescapes the name in place on the deserialized object and returns the same instance.
         ci.name = MixedUtil.unescapeVimEntityNameSpecialChars(ci.name);
         return propertyValue;
      }
      // This ConfigInfo is the virtual machine config info from the vim.vm package.
      if (propertyValue instanceof ConfigInfo) {
         // The "special character escape" story has been extended to the
         // VirtualMachine name, which is part of the config info also.
         ConfigInfo ci = (ConfigInfo) propertyValue;
         ci.name = MixedUtil.unescapeVimEntityNameSpecialChars(ci.name);
         return propertyValue;
      }

      return propertyValue;
   }

   /**
    * Format the error message
    */
   private String formatErrorMsg(String providerType, String localName) {
      return String.format("Error in reading vmodl property: (providerType=%1$s, propertyName=%2$s).", providerType,
            localName);
   }

   /**
    * Gathers consecutive sibling elements with the same local name into one list, e.g.
    * <a>1</a><a>2</a><b/> yields [1, 2] and leaves the reader on <b>. The loop stops at the first
    * start element with another name, or when the stream ends.
    */
   private List<Object> deserializeVmodlField(XMLStreamReader reader, final VmodlType vmodlType)
         throws XMLStreamException, UnmarshallException {
      List<Object> result = new ArrayList<Object>();

      // nextTag skips whitespace and comments up to the next tag.
      if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
         reader.nextTag();
      }
      final String localName = reader.getLocalName();
      try {
         final VmodlField field = new VmodlProperty(localName, vmodlType);
         Object propertyValue = null;
         String nextLocalName = null;
         do {
            propertyValue = unmarshal(field, reader);
            result.add(propertyValue);
            // Reset on every pass so the loop only continues when a same-named start element is
            // actually found after the value.
            nextLocalName = null;
            // The unmarshaller does not exit cleanly.
            if (reader.hasNext()) {
               // check whether the unmarshaller exits with the event type
               // END_ELEMENT
               if (reader.getEventType() == XMLStreamReader.END_ELEMENT && localName.equals(reader.getLocalName())) {
                  // move the stream to the start element so that the next time
                  // we deserialize the value we
                  // don't have to worry about handling the END_ELEMENT event
                  UnmarshallingUtil.moveReaderUntilStartOrEndElement(reader);
               }
               if (reader.isStartElement()) {
                  nextLocalName = reader.getLocalName();
               }
            }
         } while (localName.equals(nextLocalName));
      } catch (UnmarshallException e) {
         // Advances one event before rethrowing so the caller does not see the same event again.
         // The partly filled list is discarded.
         if (reader.hasNext()) {
            // consume "characters"
            reader.next();
         }
         throw e;
      }
      return result;
   }

   /**
    * Reads one value with the binding's unmarshaller, whose stand-in declares any exception;
    * failures other than the reader's and the unmarshaller's own are reported as
    * UnmarshallException.
    */
   private Object unmarshal(VmodlField field, XMLStreamReader reader)
         throws XMLStreamException, UnmarshallException {
      try {
         return _unmarshaller.unmarshal(field, reader);
      } catch (XMLStreamException e) {
         throw e;
      } catch (Exception e) {
         if (e instanceof UnmarshallException) {
            throw (UnmarshallException) e;
         }
         if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
         }
         throw new UnmarshallException(e.getMessage(), e);
      }
   }

   /**
    * Retrieve the type of the last property from a given dotted path.
    * Retrieval from the cache is attempted for optimization.
    * @param providerType
    * @param pathElement
    */
   private VmodlType getDeclaredType(String providerType, String pathElement) {

      String type = NamespaceUtil.getUnqualifiedTypeName(providerType);
      String cacheKey = type + '.' + pathElement;
      VmodlType vmodlType = null;
      // Concurrent misses may both compute the type. Both results come from the same type map, so
      // the later put is harmless.
      if (_cache.containsKey(cacheKey)) {
         // Do not compute the property type if it is present in cache.
         vmodlType = _cache.get(cacheKey);
         return vmodlType;
      }

      vmodlType = _typeMap.getVmodlType(type);
      if (vmodlType == null) {
         throw new IllegalArgumentException(String.format("Provider type `%s' for property `%s' not found in the VMODL type map", type, pathElement));
      }

      // resolve the field name
      final String names[] = pathElement.split("\\.|/");

      // split never returns null. It returns no elements only for paths made solely of separators,
      // such as "." or "//".
      if(names == null || names.length == 0) {
         throw new IllegalArgumentException(pathElement);
      }

      String typedPropertyValue = getTypeFromPredicatedPropPath(names[0]);
      VmodlType currentType = computePropertyType(vmodlType, names[0], typedPropertyValue);

      // the current type is valid for inspecting state
      for(int i = 1; i < names.length; ++i) {

         // remove array construction
         if (currentType instanceof VmodlArrayType) {
            // An array-typed segment is replaced by its element type, so the next segment is
            // looked up on the element.
            currentType = ((VmodlArrayType) currentType).getComponentType();
         }

         // could step into a type which's definitions are not really complex
         // type definitions, but primitive types (e.g. String type is defined
         // to extend Typed with "interface String extends Typed :)" etc.
         if (!(currentType instanceof ComplexType)) {
            StringBuilder sb = new StringBuilder(300);
            sb.append(pathElement).append(": ")
               .append("Error in property '").append(names[i - 1]).append("' -- ");
            if (currentType != null) {
               sb.append("type '").append(currentType.toString())
                 .append("' is not a complex type. The actual type is '")
                 .append(currentType.getClass().getName())
                 .append("'");
            } else {
               sb.append("the type is unknown, but it had to be a complex type");
            }

            String msg = sb.toString();
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
         }

         ComplexType currentComplexType = (ComplexType)currentType;
         typedPropertyValue = getTypeFromPredicatedPropPath(names[i]);
         currentType = computePropertyType(currentComplexType, names[i], typedPropertyValue);
      }

      // If the vmodl type is still null then we fallback to Object.
      // TODO: this is ok as long as the code in the unmarshaller does
      // not try to invoke something on the returned VmodlType object.
      if (currentType == null) {
         // A null final type (unknown predicate type or untyped field) becomes the Object type and
         // is cached like any other result.
         currentType = _typeMap.getVmodlType(Object.class);
      }

      // Add to the cache.
      _cache.put(cacheKey, currentType);
      return currentType;
   }

   /**
    * Compute the type of the property or sub-property
    *
    * @param parentType
    * @param segment
    * @param optionalTypeApecifiedInSegment
    */
   private VmodlType computePropertyType(final VmodlType parentType,
                                         final String segment,
                                         String optionalTypeApecifiedInSegment) {

      // A type predicate replaces the declared field type entirely. For
      // "config[@type='VMwareDVSConfigInfo']" the field "config" is never looked up. An
      // unregistered predicate type yields null. That null becomes Object at the last segment, and
      // raises "type is unknown" if more segments follow.
      VmodlType propertyType = null;
      if (optionalTypeApecifiedInSegment != null) {
         propertyType = _typeMap.getVmodlType(optionalTypeApecifiedInSegment);
         if (propertyType == null) {
            String msg = "There's no registered VMODL type with WSDL name: "
                  + optionalTypeApecifiedInSegment;
            _logger.error(msg);
         } else {
            // if the following is ever too talkative consider checking if the
            // match is from xsi:type predicate
            logIfThereIsMismatchBetweenPropertyTypeAndVmodlType(propertyType,
                  optionalTypeApecifiedInSegment);
         }
      } else {
         VmodlField field = null;
         // Managed objects expose managed properties and data objects expose plain properties. Any
         // other parent type cannot be descended into.
         if (parentType instanceof ManagedObjectType) {
            field = ((ManagedObjectType) parentType).getManagedProperty(segment);
         } else if (parentType instanceof DataObjectType) {
            field = ((DataObjectType) parentType).getProperty(segment);
         } else {
            String msg = String.format(
                     "Property path descends into a non-structural type `%s' at `%s'",
                     parentType.toString(), segment);
            throw new IllegalArgumentException(msg);
         }
         if (field == null) {
            String msg = String
                  .format(
                        "Segment `%s' doesn't belong to the parent provider with type `%s'",
                        segment, parentType.toString());

            // Only the uplinkPortName segments handled there avoid the exception. Every other
            // unknown segment is thrown as IllegalArgumentException.
            propertyType = workaroundWhenPropertyDoesNotBelongToProvider(
                  parentType, segment, msg);
            if (propertyType == null) {
               throw new IllegalArgumentException(msg);
            } else {
               return propertyType;
            }
         }
         propertyType = field.getType();
         // A field without a type is only logged. The resulting null is handled like an unknown
         // predicate type.
         if (propertyType == null) {
            String msg = "The type of field '" + field.getName() + "' cannot be determined.";
            _logger.error(msg);
         }
      }
      return propertyType;
   }

   private void logIfThereIsMismatchBetweenPropertyTypeAndVmodlType(
         VmodlType vmodlType, String optionalTypeApecifiedInSegment) {
      // The type looked up by WSDL name reports a different WSDL name.
      if (!optionalTypeApecifiedInSegment.equals(vmodlType.getWsdlName())) {
         _logger.error("VMODL returned an unexpected type. Returned: "
               + vmodlType.getWsdlName() + " (" + vmodlType.getTypeClass() +
               "). Expected: " + optionalTypeApecifiedInSegment);

         // The compareAndSet lets the type map dump happen at most once per loaded class, across
         // all instances and threads.
         if (_vmodlTypeMapContentsHaveBeenLogged
               .compareAndSet(false, true)) {
            logContentsOfVmodlTypeMap();
         }
      }
   }

   private VmodlType workaroundWhenPropertyDoesNotBelongToProvider(
         final VmodlType parentType, final String segment,
         final String errorMsg) {

      VmodlType propertyType = null;

      // Return the conventional type definition for this known property
      if ("uplinkPortName".equals(segment)
            && ("DVSNameArrayUplinkPortPolicy".equals(parentType.getWsdlName()) || "DVSUplinkPortPolicy"
                  .equals(parentType.getWsdlName()))) {
         _logger.error(errorMsg);
         // These two policy types get String[] for uplinkPortName.
         propertyType = _typeMap.getVmodlType(String[].class);
         if (propertyType == null) {
            _logger.error("VMODL can't produce a VmodlType for String[]");
         }
      }

      return propertyType;
   }

   private void logContentsOfVmodlTypeMap() {
      try {
         // getDeclaredField searches only the runtime class of the map, not its superclasses. Any
         // reflection failure ends in the generic message below.
         Field wsdlTypeMap = _typeMap.getClass().getDeclaredField("_wsdlTypeMap");

         boolean accessible = wsdlTypeMap.isAccessible();
         wsdlTypeMap.setAccessible(true);
         Map wsdlTypeMapInstance = (Map) wsdlTypeMap.get(_typeMap);
         // Restores the previous accessibility flag after reading the field.
         wsdlTypeMap.setAccessible(accessible);

         StringBuilder sb = new StringBuilder(20000);
         // Iterates over a copy of the entries, so the log order is unspecified.
         Set<Map.Entry> entries = new HashSet<Map.Entry>(wsdlTypeMapInstance.entrySet());
         for (Map.Entry e : entries) {
            String key = (String) e.getKey();
            VmodlType value = (VmodlType) e.getValue();
            if (sb.length() > 0) {
               sb.append("\n");
            }
            sb.append("WSDL name: ").append(key).append(", Type: ")
               .append((value != null)? value.getTypeClass() : "[null]");
         }
         _logger.error("VmodlTypeMap contents:\n" + sb.toString());
      } catch (Exception e) {
         _logger.error("Unable to extract the VmodlTypeMap contents");
      }
   }

   /**
    * Returns the type extracted from a predicated property path.
    *
    * @param propertyPath
    * @return The type extracted from the property path passed or null if the
    *         path has no type predicate.
    */
   private String getTypeFromPredicatedPropPath(String propertyPath) {
      // Any segment containing "@type" must match the full pattern or the call throws. At least
      // one character must precede '['; either quote kind is accepted, and text after ']' is
      // ignored. For example "config[@type=\"X\"]" gives "X", while "[@type='X']" throws.
      if (propertyPath.contains(TYPED_PROPERTY)) {

         Matcher propertyMatcher = EXTRACT_TYPED_PROPERTY_PATTERN.matcher(propertyPath);
         if (!propertyMatcher.find()) {
               throw new IllegalArgumentException(propertyPath +
               " doesn't meet the requirements for a typed predicate. " +
               "The expectation is a string of the form config[@type='VMwareDVSConfigInfo'].");
         }

         return propertyMatcher.group(1);
      }
      return null;
   }

   /**
    * Returns null for a null property and for computed descriptors. It throws for non-descriptor
    * properties, and falls back to the simple name when the path is empty.
    */
   private String getPropertyPath(final PropertyInfo property) {
      if (property == null) {
         return null;
      }
      String path = null;
      if (!(property instanceof PropertyDescriptor)) {
         throw new IllegalStateException("Expected PropertyDescriptor type.");
      } else {
         PropertyDescriptor pd = (PropertyDescriptor) property;
         if (!pd.isComputed()) {
            path = pd.getPath();
            if (Strings.isNullOrEmpty(path)) {
               path = property.getSimpleName();
            }
         }
      }
      return path;
   }
}
