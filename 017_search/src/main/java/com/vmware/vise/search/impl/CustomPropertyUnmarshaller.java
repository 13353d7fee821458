/*
 * Reads a custom-typed property value from a StAX stream positioned on the property's start tag.
 * Consecutive sibling elements with the same tag are read as repeated values. The first element
 * decides whether the whole run is read as references or as primitives, and a mix is rejected. The
 * collected values are then shaped by cardinality into an array or a single value.
 */
package com.vmware.vise.search.impl;

import com.vmware.vise.search.PropertyInfo;
import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.ValueEx;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.xml.XmlStreamUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Unmarshaller for the property of type PropertyType.CUSTOM.
 */
final class CustomPropertyUnmarshaller implements PropertyUnmarshaller {
   private static Log _logger = LogFactory.getLog(CustomPropertyUnmarshaller.class);

   /**
    * {@inheritDoc}
    */
   @Override
   public ValueEx<Object> getValue(PropertyInfo propertyInfo, XMLStreamReader reader)
         throws XMLStreamException {
      ValidationUtil.paramsNotNull(propertyInfo, reader);

      Object result = null;
      // At any other position the result wraps null and the reader is not touched.
      if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
         ResultContainer container = processProperty(propertyInfo, reader);
         if (container.isReferenceValue) {
            result = toValue(container.referenceValues, propertyInfo);
         } else {
            result = toValue(container.primitiveValues, propertyInfo);
         }
      }
      return new ValueEx<Object>(result);
   }

   private ResultContainer processProperty(PropertyInfo propertyInfo, XMLStreamReader reader)
         throws XMLStreamException {
      assert propertyInfo != null;
      assert reader != null;

      final String propertyTag = reader.getLocalName();
      final ResultContainer result = new ResultContainer();
      // The first element fixes the mode for the whole run, and each later element is checked
      // against it.
      result.isReferenceValue = UnmarshallingUtil.isReferenceProperty(reader);
      while (true) {
         final boolean isReference = UnmarshallingUtil.isReferenceProperty(reader);
         if (result.isReferenceValue != isReference) {
            throwIllegalStateException(isReference, propertyTag);
         }

         if (result.isReferenceValue) {
            Object propertyValue = UnmarshallingUtil.processReferenceProperty(reader, propertyInfo);
            if (propertyValue != null) {
               // Null reference results are dropped, but null primitive results are kept, so a
               // multi-valued primitive array can contain nulls.
               result.referenceValues.add(propertyValue);
            }
         } else {
            Object primitiveVal = processPrimitiveProperty(reader, propertyInfo);
            result.primitiveValues.add(primitiveVal);
         }

         String next = null;
         if (reader.hasNext()) {
            // When the reader stops on the property's closing tag, it is advanced to the next
            // start or end element so the following sibling can be checked.
            if (reader.getEventType() == XMLStreamConstants.END_ELEMENT
                  && propertyTag.equals(reader.getLocalName())) {
               UnmarshallingUtil.moveReaderUntilStartOrEndElement(reader);
            }
            if (reader.isStartElement()) {
               next = reader.getLocalName();
            }
         }

         // Only a sibling with the same local name continues the loop; any other tag, an end
         // element or the end of the stream ends it.
         if (propertyTag.equals(next)) {
            // There is another Value for the property - read it.
            continue;
         }

         break;
      }

      return result;
   }

   private Object toValue(List<Object> list, PropertyInfo propertyInfo) {
      assert list != null;
      assert propertyInfo != null;

      // Multi-valued properties always give an array, which is empty if nothing was read.
      // Single-valued ones take the first value, ignoring extra repeats, or null.
      if (propertyInfo.isMultiCardinality()) {
         return list.toArray(new Object[0]);
      } else if (list.size() > 0) {
         return list.get(0);
      } else {
         return null;
      }
   }

   private Object processPrimitiveProperty(XMLStreamReader reader, PropertyInfo propertyInfo)
         throws XMLStreamException {

      assert reader != null;
      assert propertyInfo != null;

      Object value = null;
      String type = propertyInfo.getType();
      try {
         if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
            if (TypeRefUtils.XML_TYPEREF.getName().equals(type)) {
               value = XmlStreamUtils.getNodeContentFromXmlStream(reader);
            } else {
               // Other types are parsed from the element text by their type name.
               value = TypeRefUtils.toPrimitiveType(type, reader.getElementText());
            }
         }

         return value;
      } catch (XMLStreamException e) {
         String propertyName = propertyInfo.getName();
         // The provider id defaults to empty so the log message never prints null for it.
         String providerId = "";

         if (propertyInfo.getProvider() != null) {
            providerId = propertyInfo.getProvider();
         }

         String errorMessage =
               String.format(
                     "Error reading primitive property: (providerType=%1$s, propName=%2$s).",
                     providerId,
                     propertyName);
         _logger.error(errorMessage, e);
         // The error is logged with provider and property name, then rethrown unchanged.
         throw e;
      }
   }

   private String throwIllegalStateException(boolean isReferenceProperty, String propertyTag) {
      String message = null;
      // A reference in a primitive run gets the first message, and a primitive in a reference run
      // gets the second. The method always throws, so its String result is never produced.
      if (isReferenceProperty) {
         message = String.format("Illegal xlink:href attribute in tag: %1$s", propertyTag);
      } else {
         message = String.format("Missed xlink:href attribute in tag: %1$s", propertyTag);
      }
      throw new IllegalStateException(message);
   }

   private static class ResultContainer {
      final List<Object> referenceValues = new ArrayList<Object>();
      final List<Object> primitiveValues = new ArrayList<Object>();
      boolean isReferenceValue = false;
   }
}
