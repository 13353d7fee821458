package com.vmware.vise.search;

import com.vmware.vise.core.model.optional;
import com.vmware.vise.search.impl.TypeRefUtils;
import com.vmware.vise.search.impl.UnmarshallingUtil;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.reflection.ClassDirectory;
import com.vmware.vise.util.xml.NamespaceUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A PropertyUnmarshaller implementation that will unmarshal properties if
 * the: <ul>
 * <li>types are known jaxb-bindings
 * </ul>
 * 
 * And delegates the unmarshalling to the default PropertyUnmarshaller for:
 * <ul>
 * <li>otherwise
 * </ul>
 */
public final class JaxbPropertyUnmarshaller
      implements PropertyUnmarshaller {
   
   private final PropertyUnmarshaller _defaultUnmarshaller;
   /**
    * Keyed by unqualified XML type name. Entries here take precedence over the package directory.
    * The concurrent map lets registerJaxbBindingClass run while getValue is reading.
    */
   private final ConcurrentMap<String, Class<?>> _classByXmlType = new ConcurrentHashMap<String, Class<?>>();
   private final ClassDirectory _packageBindingsDirectory;
   /**
    * Passed to ClassDirectory as the size of its class lookup cache.
    */
   private static final int PACKAGE_BINDINGS_CACHE_SIZE = 100;
   
   /**
    * 
    * Factory method for convenience
    * 
    * @param jaxbPackages
    * @param loader
    */
   public static JaxbPropertyUnmarshaller newInstance(final Collection<String> jaxbPackages, final ClassLoader loader) {
      ValidationUtil.paramsNotNull(jaxbPackages, loader);
      
      // With a null default unmarshaller, a PassthroughPropertyUnmarshaller handles every type
      // that has no binding.
      return new JaxbPropertyUnmarshaller(null, jaxbPackages, loader, true /*registerPrimitiveTypes*/);
   }
   
   /**
    * 
    * This unmarshaller is needed when unmarshalling primitive types. It automatically registers
    * all supported primitive types.
    */
   public static JaxbPropertyUnmarshaller newPrimitiveInstance() {
      // An empty package list creates no ClassDirectory, so a null loader is accepted. Only the
      // registered primitive bindings will resolve.
      return new JaxbPropertyUnmarshaller(null,
            Collections.<String>emptyList(),
            null,
            true);
   }
   
   /**
    * The JaxbUnmarshaller will unmarshall any property that have types from 
    * the jaxb-package(s) provided at construction.
    * 
    * For any other property types (or unqualified types):
    * delegate to the defaultPropertyUnmarshaller
    * 
    * @param defaultPropertyUnmarshaller null if not given, a passthrough will be used
    * @param jaxbPackages to create a BindingsDirectory with, ignored if null or empty
    * @param loader to create a BindingsDirectory with, required if jaxbPackages is not empty
    * @param registerPrimitiveTypes whether to register default bindings for all primitive types
    */
   public JaxbPropertyUnmarshaller(@optional final PropertyUnmarshaller defaultPropertyUnmarshaller,
         @optional final Collection<String> jaxbPackages, 
         @optional final ClassLoader loader,
         final boolean registerPrimitiveTypes) {
      
      if (defaultPropertyUnmarshaller != null) {
         _defaultUnmarshaller = defaultPropertyUnmarshaller;
      } else {
         _defaultUnmarshaller = new PassthroughPropertyUnmarshaller();
      }
      
      // Set up the package jaxb-bindings directory.
      ClassDirectory dir = null;
      if (jaxbPackages != null 
            && !jaxbPackages.isEmpty()) {
         // A loader is required only when there are packages to scan.
         if (loader == null) {
            throw new IllegalArgumentException("Need a classLoader for binding packages");
         }
         
         dir = new ClassDirectory(jaxbPackages, loader, PACKAGE_BINDINGS_CACHE_SIZE);
      }
      _packageBindingsDirectory = dir;
      
      // Keys are the names of the TypeRefUtils constants. A later registerJaxbBindingClass call
      // with the same name replaces the entry.
      if (registerPrimitiveTypes) {
         _classByXmlType.put(TypeRefUtils.BYTE_TYPEREF.getName(), Byte.class);
         _classByXmlType.put(TypeRefUtils.SHORT_TYPEREF.getName(), Short.class);
         _classByXmlType.put(TypeRefUtils.INT_TYPEREF.getName(), Integer.class);
         _classByXmlType.put(TypeRefUtils.LONG_TYPEREF.getName(), Long.class);
         _classByXmlType.put(TypeRefUtils.FLOAT_TYPEREF.getName(), Float.class);
         _classByXmlType.put(TypeRefUtils.DOUBLE_TYPEREF.getName(), Double.class);
         _classByXmlType.put(TypeRefUtils.BOOLEAN_TYPEREF.getName(), Boolean.class);
         _classByXmlType.put(TypeRefUtils.STRING_TYPEREF.getName(), String.class);
         _classByXmlType.put(TypeRefUtils.DATETIME_TYPEREF.getName(), Date.class);
      }
   }
   
   /**
    * Registers a jaxb-binding class by unqualified xml type name
    * overrides any previous registration and will be used during unmarshalling
    * 
    * @param unqualifiedXmlType
    * @param bindingClass a jaxb-binded class
    */
   public void registerJaxbBindingClass(final String unqualifiedXmlType, final Class<?> bindingClass) {
      ValidationUtil.paramsNotNull(unqualifiedXmlType, bindingClass);
      
      _classByXmlType.put(unqualifiedXmlType, bindingClass);
   }
   
   @Override
   public ValueEx<Object> getValue(
         final PropertyInfo propertyInfo,
         final XMLStreamReader xmlReader) throws XMLStreamException {
      ValidationUtil.paramsNotNull(propertyInfo, xmlReader);
      // The reader must sit on the property's start element. The collection loop below relies on
      // the same position.
      if (xmlReader.getEventType() != XMLStreamReader.START_ELEMENT) {
         throw new IllegalStateException("XMLStreamReader must be at start of element.");
      }
      
      //will be null if no jaxb-typed could be found
      final Class<?> type = getPropertyType(propertyInfo);
      
      //indicate all exceptions by adding them to this list
      //rather than e.g. throwing them
      final LinkedList<Exception> errors = new LinkedList<Exception>();
      // A multi-cardinality property yields an array. Anything else yields the single unmarshalled
      // value.
      if (propertyInfo.isMultiCardinality()) {
         //object is based on each element processed
         final Object value = processCollectionType(propertyInfo, type, xmlReader, errors);
         return new ValueEx<Object>(value, errors);
      } else {
         //wrap object returned
         final Object value = unmarshalValue(propertyInfo, type, xmlReader, errors);
         return new ValueEx<Object>(value, errors);
      }
   }
   
   /**
    * Collects consecutive elements whose QName matches the first one. It stops at the first start
    * element with another name or at any non-start event. Each unmarshalValue call must move the
    * reader off the current element, or the loop never ends. Three matching elements of a type
    * bound to Integer produce an Integer[3]. With no bound class the array is Object[].
    */
   private Object processCollectionType(
         final PropertyInfo propertyInfo,
         final Class<?> jaxbClass,
         final XMLStreamReader xmlReader,
         final Collection<Exception> errors) throws XMLStreamException {
      assert(propertyInfo != null);
      assert(xmlReader != null);
      
      final List<Object> result = new ArrayList<Object>();
      
      //collect all elements with similar names
      final QName startingTag = xmlReader.getName();
      
      //if:
      // start-element
      // and
      // element is same as the first element
      while (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT &&
            startingTag.equals(xmlReader.getName())) {
         
         result.add(unmarshalValue(propertyInfo, jaxbClass, xmlReader, errors));
      }
      
      Class<?> arrayType = jaxbClass;
      if (arrayType == null) {
         arrayType = Object.class;
      }
      
      final Object resultArray = Array.newInstance(arrayType, result.size());
      for(int i = 0; i < result.size(); i++) {
         Array.set(resultArray, i, result.get(i));
      }
      return resultArray;
   } 
   
   /**
    * Will unmarshal using the propertyType if provided,
    * otherwise delegate to the defaultPropertyUnmarshaller.
    * 
    * @param info
    * @param type 
    * @param xmlReader
    * @param errors
    * @throws XMLStreamException
    */
   private Object unmarshalValue(
         final PropertyInfo info,
         final Class<?> type,
         final XMLStreamReader xmlReader,
         final Collection<Exception> errors) throws XMLStreamException {
      assert(xmlReader != null);
      
      // A reference property is handled first, even when a JAXB class is known. The reader is then
      // moved to the next start or end element, so the collection loop sees the next sibling.
      if (UnmarshallingUtil.isReferenceProperty(xmlReader)) {
         //in any case of a reference-property
         final Object result = UnmarshallingUtil.processReferenceProperty(xmlReader, info);
         UnmarshallingUtil.moveReaderUntilStartOrEndElement(xmlReader);
         return result; 
      } else if (type == null) {
         //delegate to the defaultUnmarshaller
         final ValueEx<Object> result = _defaultUnmarshaller.getValue(info, xmlReader);
         errors.addAll(result.getExceptions());
         return result.getValue();
      } else {
         //use jaxb
         try {
            // Unlike the delegate path, a JAXB failure is thrown as IllegalStateException rather
            // than collected in errors.
            return JAXBContext.newInstance(type)
                  .createUnmarshaller().unmarshal(xmlReader, type)
                  .getValue();
            
         } catch (JAXBException e) {
            //TODO: handle recoverable errors more gracefully
            throw new IllegalStateException(e.toString());
         }
         
      }
   }
   
   /**
    * Get the class for a property, by looking up
    * its type as an unqualified type name
    * 
    * @param info which type to find
    * @return a binded class registered by unqualified xml-type, or null if none is found
    */
   private Class<?> getPropertyType(final PropertyInfo info) {
      // Lookup order is the explicit map, then the package directory, else null. Only the
      // unqualified name is used, so types with the same local name in different namespaces
      // resolve to the same class.
      assert(info != null);
      
      final String type = info.getType();
      if (type == null) {
         return null;
      }
      
      //strip the full type down to just the unqualified name
      final String unqualifiedName =  NamespaceUtil.getUnqualifiedTypeName(type);
      final Class<?> specificClass = _classByXmlType.get(unqualifiedName);
      if (specificClass != null) {
         return specificClass;
      }
      
      if (_packageBindingsDirectory != null) {
         return _packageBindingsDirectory.getClass(unqualifiedName);
      }
      
      return null;
   }
}
