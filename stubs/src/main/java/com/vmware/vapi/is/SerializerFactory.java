/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): reads values of the inventory-service XML form, in
 * which a structure is an element with one child element per field, a list is a run of sibling
 * elements of one name, and any other value is the text of its element. Structures come back as
 * StructValue (the binding classes are not filled in by this stand-in), lists as
 * java.util.List, and other values as strings.
 */
package com.vmware.vapi.is;

import com.vmware.vapi.bindings.DynamicStructClassResolver;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.data.StructValue;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SerializerFactory {

   public ValueDeserializer createValueDeserializer() {
      return new ValueDeserializer() {
         @Override
         public Object deserialize(XmlInputSource source) throws XMLStreamException {
            return read(source.getReader(), null);
         }
      };
   }

   public Deserializer createDeserializer(DynamicStructClassResolver classResolver) {
      return new Deserializer() {
         @Override
         public Object deserialize(XmlInputSource source, Type type) throws XMLStreamException {
            return read(source.getReader(), type);
         }
      };
   }

   private static Object read(XMLStreamReader reader, Type type) throws XMLStreamException {
      while (type instanceof TypeReference || type instanceof OptionalType) {
         type = type instanceof OptionalType ? ((OptionalType) type).getElementType()
               : ((TypeReference<?>) type).resolve();
      }
      if (type instanceof ListType) {
         List<Object> list = new ArrayList<Object>();
         QName name = reader.getName();
         while (reader.isStartElement() && name.equals(reader.getName())) {
            list.add(read(reader, ((ListType) type).getElementType()));
         }
         return list;
      }
      String typeName = type instanceof StructType ? ((StructType) type).getName()
            : reader.getLocalName();
      StructValue struct = null;
      StringBuilder text = new StringBuilder();
      reader.next();
      while (!reader.isEndElement()) {
         if (reader.isStartElement()) {
            if (struct == null) {
               struct = new StructValue(typeName);
            }
            String field = reader.getLocalName();
            Type fieldType = type instanceof StructType
                  ? ((StructType) type).getFieldByJavaName(field) : null;
            struct.setField(field, read(reader, fieldType));
         } else {
            if (reader.isCharacters()) {
               text.append(reader.getText());
            }
            reader.next();
         }
      }
      do {
         reader.next();
      } while (reader.hasNext() && !reader.isStartElement() && !reader.isEndElement());
      return struct != null ? struct : text.toString();
   }
}
