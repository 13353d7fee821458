package com.vmware.vise.util.xml;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helpers for StAX readers.
 */
public final class XmlStreamUtils {

   private XmlStreamUtils() {
   }

   /**
    * @return a one-line description of the reader's current event, e.g.
    *    <code>START_ELEMENT: item</code>
    */
   public static String printEvent(XMLStreamReader reader) {
      int eventType = reader.getEventType();
      StringBuilder sb = new StringBuilder();
      switch (eventType) {
         case XMLStreamConstants.START_ELEMENT:
            sb.append("START_ELEMENT: ").append(reader.getName());
            for (int i = 0; i < reader.getAttributeCount(); i++) {
               sb.append(' ').append(reader.getAttributeName(i)).append("=\"")
                     .append(reader.getAttributeValue(i)).append('"');
            }
            break;
         case XMLStreamConstants.END_ELEMENT:
            sb.append("END_ELEMENT: ").append(reader.getName());
            break;
         case XMLStreamConstants.CHARACTERS:
         case XMLStreamConstants.CDATA:
         case XMLStreamConstants.SPACE:
         case XMLStreamConstants.COMMENT:
            sb.append(eventName(eventType)).append(": ").append(reader.getText());
            break;
         default:
            sb.append(eventName(eventType));
      }
      return sb.toString();
   }

   /**
    * Reads an attribute of the current start element. A QName with a
    * namespace matches an attribute of that namespace URI or prefix; one
    * without matches on the local name alone.
    *
    * @return the attribute value, or null if the element has no such attribute
    */
   public static String getAttributeValue(XMLStreamReader reader, QName name) {
      String ns = name.getNamespaceURI();
      for (int i = 0; i < reader.getAttributeCount(); i++) {
         if (!name.getLocalPart().equals(reader.getAttributeLocalName(i))) {
            continue;
         }
         if (ns.isEmpty() || ns.equals(reader.getAttributeNamespace(i))
               || ns.equals(reader.getAttributePrefix(i))) {
            return reader.getAttributeValue(i);
         }
      }
      return null;
   }

   /**
    * Reads an attribute of the current start element by its name as written,
    * e.g. <code>xlink:href</code>: a prefixed name matches an attribute of that
    * prefix, a name without prefix matches on the local name alone.
    *
    * @return the attribute value, or null if the element has no such attribute
    */
   public static String getAttributeValue(XMLStreamReader reader, String name) {
      int colon = name.indexOf(':');
      return colon < 0 ? getAttributeValue(reader, new QName(name))
            : getAttributeValue(reader,
                  new QName(name.substring(0, colon), name.substring(colon + 1)));
   }

   /**
    * Reads the content of the current start element as XML text (child
    * elements included) and leaves the reader on its end element.
    */
   public static String getNodeContentFromXmlStream(XMLStreamReader reader)
         throws XMLStreamException {
      if (reader.getEventType() != XMLStreamConstants.START_ELEMENT) {
         throw new XMLStreamException("The reader is not on a start element.",
               reader.getLocation());
      }
      StringBuilder sb = new StringBuilder();
      int depth = 1;
      while (depth > 0) {
         int event = reader.next();
         switch (event) {
            case XMLStreamConstants.START_ELEMENT:
               depth++;
               sb.append('<').append(qualifiedName(reader.getPrefix(), reader.getLocalName()));
               for (int i = 0; i < reader.getNamespaceCount(); i++) {
                  String prefix = reader.getNamespacePrefix(i);
                  sb.append(prefix == null || prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix)
                        .append("=\"").append(escape(reader.getNamespaceURI(i))).append('"');
               }
               for (int i = 0; i < reader.getAttributeCount(); i++) {
                  sb.append(' ')
                        .append(qualifiedName(reader.getAttributePrefix(i),
                              reader.getAttributeLocalName(i)))
                        .append("=\"").append(escape(reader.getAttributeValue(i))).append('"');
               }
               sb.append('>');
               break;
            case XMLStreamConstants.END_ELEMENT:
               if (--depth > 0) {
                  sb.append("</").append(qualifiedName(reader.getPrefix(), reader.getLocalName()))
                        .append('>');
               }
               break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
            case XMLStreamConstants.CDATA:
               sb.append(escape(reader.getText()));
               break;
            case XMLStreamConstants.END_DOCUMENT:
               throw new XMLStreamException("Unexpected end of document.", reader.getLocation());
            default:
               // Comments and processing instructions are dropped.
         }
      }
      return sb.toString();
   }

   private static String qualifiedName(String prefix, String localName) {
      return (prefix == null || prefix.isEmpty()) ? localName : prefix + ":" + localName;
   }

   private static String escape(String text) {
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
   }

   private static String eventName(int eventType) {
      switch (eventType) {
         case XMLStreamConstants.START_DOCUMENT: return "START_DOCUMENT";
         case XMLStreamConstants.END_DOCUMENT: return "END_DOCUMENT";
         case XMLStreamConstants.CHARACTERS: return "CHARACTERS";
         case XMLStreamConstants.CDATA: return "CDATA";
         case XMLStreamConstants.SPACE: return "SPACE";
         case XMLStreamConstants.COMMENT: return "COMMENT";
         case XMLStreamConstants.PROCESSING_INSTRUCTION: return "PROCESSING_INSTRUCTION";
         case XMLStreamConstants.DTD: return "DTD";
         case XMLStreamConstants.ENTITY_REFERENCE: return "ENTITY_REFERENCE";
         default: return "EVENT " + eventType;
      }
   }
}
