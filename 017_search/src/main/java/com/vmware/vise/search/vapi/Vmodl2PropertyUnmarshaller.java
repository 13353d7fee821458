/*
 * Reads one property value from an XMLStreamReader and picks between a type-driven static
 * deserialization and an untyped dynamic one. getValue first asks determineResourceModelType for a
 * StructType, using the property's provider resource model name or, failing that, an attribute at
 * the reader's current position. It then resolves the property's own Type through
 * PropertyPathUtil. Without a resource model, it looks up a vapi name attribute among the builtin
 * vapi types instead. The static deserializer is built per instance around a class resolver that
 * maps struct names to binding classes through the same provider. Failures are logged, the reader
 * is advanced, and the exception is returned inside the ValueEx rather than thrown.
 */
package com.vmware.vise.search.vapi;

import com.vmware.vapi.bindings.DynamicStructClassResolver;
import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.is.common.XmlStreamReaderInputSource;
import com.vmware.vapi.is.Deserializer;
import com.vmware.vapi.is.SerializerFactory;
import com.vmware.vapi.is.ValueDeserializer;
import com.vmware.vapi.is.XmlInputSource;
import com.vmware.vapi.util.StructTypeUtil;
import com.vmware.vise.search.PropertyInfo;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.ValueEx;
import com.vmware.vise.search.impl.UnmarshallingUtil;
import com.vmware.vise.search.xquery.XQueryUtils;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.xml.XmlStreamUtils;
import com.vmware.vise.vim.commons.vapi.ResourceModelTypeProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link PropertyUnmarshaller} implementation capable of unmarshalling of properties
 * of {@link StaticStructure} type using the {@link Deserializer} of vapi-is.
 *
 */
public class Vmodl2PropertyUnmarshaller implements PropertyUnmarshaller {

   private static final Log _logger = LogFactory.getLog(Vmodl2PropertyUnmarshaller.class);

   /**
    * One factory shared by all instances; it creates both the shared dynamic deserializer and each
    * instance's static deserializer.
    */
   private static final SerializerFactory _factory = new SerializerFactory();

   /**
    * Static and stateless with respect to any provider, so it is shared; getValue uses it only
    * when no Type could be determined.
    */
   private static final ValueDeserializer _dynamicDeserializer =
      _factory.createValueDeserializer();
   /**
    * Per instance rather than static because its class resolver reads this instance's
    * _resourceModelTypeProvider.
    */
   private final Deserializer _staticDeserializer;

   /**
    * Consulted only when no resource model type is found and the element carries a vapi name
    * attribute.
    */
   private static final ResourceModelTypeProvider _vapiBuiltinTypesProvider =
      new VapiBuiltinTypesProvider();

   /**
    * May be null when built through the no-argument constructor. In that case
    * determineResourceModelType always returns null and the class resolver resolves nothing,
    * leaving only builtin types or dynamic deserialization. The resolver reads this field on every
    * call, so it is not captured at construction.
    */
   ResourceModelTypeProvider _resourceModelTypeProvider;

   public Vmodl2PropertyUnmarshaller() {
      this(null);
   }

   public Vmodl2PropertyUnmarshaller(ResourceModelTypeProvider resourceModelTypeProvider) {
      _resourceModelTypeProvider = resourceModelTypeProvider;

      // Returns a binding class only when the struct has a non-blank name, a provider is set, the
      // provider knows that name, and the type's binding class is a StaticStructure; every other
      // path returns null.
      DynamicStructClassResolver classResolver = new DynamicStructClassResolver() {
         @Override
         public Class<? extends StaticStructure> resolveTargetClass(StructValue structValue) {
            if (structValue == null) {
               return null;
            }
            String canonicalSchemaTypeName = structValue.getName();
            if (StringUtil.isNullOrWhitespace(canonicalSchemaTypeName)) {
               // Structures without a name cannot be resolved
               return null;
            }

            if (_resourceModelTypeProvider == null) {
               return null;
            }

            StructType structType =
                    _resourceModelTypeProvider.getResourceModelType(canonicalSchemaTypeName);

            if (structType == null) {
               // No match is found for the corresponding typeName
               return null;
            }

            Class<?> bindingClass = structType.getBindingClass();
            if (bindingClass == null) {
                // No static binding class is available for this StructType
                return null;
            }

            // This is usually a StaticStructure, but it's better to double-check
            // than blow up with a ClassCastException later on
            if (StaticStructure.class.isAssignableFrom(bindingClass)) {
               // This unchecked cast cannot fail, because isAssignableFrom was checked on the line
               // above.
               return (Class<? extends StaticStructure>) bindingClass;
            } else {
               // Will not resolve to a StaticStructure for some reason
               _logger.warn("The StructType for canonical name " +
                       canonicalSchemaTypeName + " contains a binding class which" +
                       " is not in instance of " + StaticStructure.class.getCanonicalName() +
                       ". The actual type is: " + bindingClass.getCanonicalName());
            }

            return null;
         }
      };

      // The resolver is bound here, so the deserializer consults the provider during each
      // deserialization, not only once.
      _staticDeserializer = _factory.createDeserializer(classResolver);
   }

   @Override
   public ValueEx<Object> getValue(PropertyInfo propInfo, XMLStreamReader reader)
           throws XMLStreamException {
      // Both locals are declared outside the try so the error path can return whatever was set
      // before the failure. For example, if bindingClass was set and deserialize then throws, the
      // ValueEx carries that class with a null value and the exception.
      Object propValue = null;
      Class<?> bindingClass = null;
      try {
         // Wraps the same reader, so deserialization advances the caller's reader.
         XmlStreamReaderInputSource inputSource = new XmlStreamReaderInputSource(reader);

         // Must run before deserialization, since the fallback reads attributes at the reader's
         // current element.
         StructType resourceModelType =
                 determineResourceModelType(propInfo.getProviderResourceModelCanonicalName(), reader);

         Type type = null;
         if (resourceModelType != null) {
            // The property's simple name is treated as a "/"-separated path through the resource
            // model struct.
            type = PropertyPathUtil.getPropertyType(propInfo.getSimpleName(), resourceModelType);
            bindingClass = resourceModelType.getBindingClass();
         } else {
            String vapiType =
            XmlStreamUtils.getAttributeValue(reader, XQueryUtils.VAPI_NAME_ATTRIB_QNAME);
            if (!StringUtil.isNullOrEmpty(vapiType)) {
               // The non-empty check also keeps a null key out of the ConcurrentHashMap lookup,
               // which would otherwise throw.
               type = _vapiBuiltinTypesProvider.getResourceModelType(vapiType);
            }
         }

         if (type != null) {
            propValue = _staticDeserializer.deserialize((XmlInputSource) inputSource, type);
         } else {
            propValue = _dynamicDeserializer.deserialize((XmlInputSource) inputSource);
         }

      } catch (Exception e) {
         // The reader is moved to the next start or end element so the caller can keep reading
         // after a bad value; the exception is reported through ValueEx, not rethrown.
         _logger.error(getErrorMessageFor(propInfo), e);
         UnmarshallingUtil.moveReaderUntilStartOrEndElement(reader);
         return new ValueEx<Object>(propValue, bindingClass, e);
      }

      return new ValueEx<Object>(propValue, bindingClass);
   }

   /**
    *
    * Get a ResourceModel Struct type given the resource model name, or if this
    * name cannot be retrieved - the reader's current position.
    *
    * @param resourceModelName the resource model name
    * @param reader the reader
    * @return the structType in the resource model that corresponds to
    *              <code>resourceModelName</code>
    */
   private StructType determineResourceModelType(String resourceModelName,
           XMLStreamReader reader) {
      // Falls back to the document-level vapi name attribute; any failure reading it is logged and
      // treated like a missing name.
      if (resourceModelName == null) {
         try {
            resourceModelName = XmlStreamUtils.getAttributeValue(reader,
                                  XQueryUtils.DOC_VAPI_NAME_ATTRIB_QNAME);
         } catch (Exception e) {
            String errMsg =
               String.format("Error while determining the type of resource model: %s",
                             e.getMessage());
            _logger.error(errMsg, e);
         }

         if (resourceModelName == null) {
            return null;
         }
      }

      StructType resourceModelType = null;
      // With no provider, no resource model type can be found, so getValue takes the builtin-type
      // or dynamic path.
      if (_resourceModelTypeProvider != null) {
         resourceModelType =
            _resourceModelTypeProvider.getResourceModelType(resourceModelName);
      }
      return resourceModelType;
   }

   private String getErrorMessageFor(PropertyInfo property) {
      return
         String.format("Error while deserializing the value of VMODL2 property: "
                          + "(providerType=%1$s, propertyName=%2$s).",
            property.getProvider(), property.getName());
   }

   /**
    * Provides the builtin vapi StructTypes by their canonical names.
    */
   public static class VapiBuiltinTypesProvider implements ResourceModelTypeProvider {

      /**
       * Filled once in the static initializer below and only read afterwards.
       */
      private static final Map<String, StructType> _typesByCanonicalName =
         new ConcurrentHashMap<String, StructType>();

      static {
         StructTypeUtil.populateCanonicalNameToStructTypeMap(_typesByCanonicalName);
      }

      @Override
      public StructType getResourceModelType(String canonicalName) {
         return _typesByCanonicalName.get(canonicalName);
      }
   }
}
