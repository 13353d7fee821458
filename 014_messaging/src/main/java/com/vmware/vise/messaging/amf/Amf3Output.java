/*
 * Customizes AMF3 output in two ways: every Enum value is replaced by an EnumWrapper before the
 * superclass writes it, and DOM nodes are rendered to XML text by a recursive walk.
 * documentToString casts its argument to a Node and hands one shared StringBuilder to appendNode,
 * which appends markup for each node kind and recurses through document and element children in
 * sibling order. Node kinds it does not handle are logged and add no text.
 */
package com.vmware.vise.messaging.amf;

import flex.messaging.io.SerializationContext;

import java.io.IOException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A custom Amf3Output class for Vsphere needs:
 * 
 * 1. Wrap the Enum Object, so that we can do more gracefully when
 *    deal with enums in client side.
 * 2. Support Document object
 */
public class Amf3Output extends flex.messaging.io.amf.Amf3Output {

   /**
    * logger
    */
   private static final Log _logger = LogFactory.getLog(Amf3Output.class);

   public Amf3Output(SerializationContext context) {
      super(context);
   }

   @Override
   public void writeObject(Object object) throws IOException {
      // Enums of any type are swapped for an EnumWrapper, so the superclass serializes the wrapper
      // rather than the enum itself; every other object passes through unchanged.
      if (object instanceof Enum<?>) {
         object = new EnumWrapper((Enum<?>)object);

      }
      super.writeObject(object);
   }

   /**
    * An argument that is not a Node fails at the cast with ClassCastException; the whole tree is
    * built in one builder before the string is returned.
    */
   protected String documentToString(Object object) throws IOException {
      StringBuilder sb = new StringBuilder();
      appendNode(sb, (Node) object);
      return sb.toString();
   }

   /**
    * Append the given node object to the given string builder.
    */
   private void appendNode(StringBuilder sb, Node node) {
      switch (node.getNodeType()) {
      // A document has no markup of its own, so only its top-level children (doctype, comments,
      // root element and so on) are emitted, in order.
      case Node.DOCUMENT_NODE: {
         Document doc = (Document) node;
         Node firstChild = doc.getFirstChild();
         while (firstChild != null) {
            appendNode(sb, firstChild);
            firstChild = firstChild.getNextSibling();
         }
         break;
      }

      case Node.ELEMENT_NODE: {
         Element element = (Element) node;
         sb.append("<").append(element.getTagName());

         NamedNodeMap attributes = element.getAttributes();
         int nAttributes = attributes.getLength();
         for (int i = 0; i < nAttributes; ++i) {
            Node attNode = attributes.item(i);
            // Attribute names are written as given; values are XML-escaped and double-quoted, so
            // an attribute x with value 1<2 becomes x="1&lt;2".
            sb.append(" ").append(attNode.getNodeName()).append("=\"")
                  .append(StringEscapeUtils.escapeXml(attNode.getNodeValue()))
                  .append("\"");
         }

         Node firstChild = element.getFirstChild();
         // An element without children is written self-closing, as <a/> rather than <a></a>;
         // otherwise its children are rendered between the open and close tags.
         if (firstChild != null) {
            sb.append(">");
            while (firstChild != null) {
               appendNode(sb, firstChild);
               firstChild = firstChild.getNextSibling();
            }
            sb.append("</").append(element.getTagName()).append(">");
         } else {
            sb.append("/>");
         }
         break;
      }

      case Node.TEXT_NODE: {
         String data = ((Text) node).getData();
         // Empty or null text adds nothing; other text is escaped, so a&b becomes a&amp;b.
         if (data != null && data.length() != 0) {
            sb.append(StringEscapeUtils.escapeXml(data));
         }
         break;
      }

      case Node.CDATA_SECTION_NODE: {
         CDATASection cdataSection = (CDATASection) node;
         // CDATA content is copied verbatim between the section markers, with no escaping.
         sb.append("<![CDATA[").append(cdataSection.getData()).append("]]>");
         break;
      }

      case Node.COMMENT_NODE: {
         Comment comment = (Comment) node;
         sb.append("<!--").append(comment.getData()).append("-->");
         break;
      }

      case Node.ENTITY_REFERENCE_NODE: {
         // Entity references are written back by name, for example &nbsp;, not expanded.
         sb.append("&").append(node.getNodeName()).append(";");
         break;
      }

      case Node.PROCESSING_INSTRUCTION_NODE: {
         ProcessingInstruction instruction = (ProcessingInstruction) node;
         sb.append("<?").append(instruction.getTarget()).append(" ")
               .append(instruction.getData()).append("?>");
         break;
      }

      case Node.DOCUMENT_TYPE_NODE: {
         DocumentType docType = (DocumentType) node;
         // Only the doctype name is written; public or system identifiers and any internal subset
         // do not appear in the output.
         sb.append("<!DOCTYPE ").append(docType.getName()).append(">");
         break;
      }
      default: {
         // Any other node kind is logged as an error and contributes no text; the walk still
         // continues with the following siblings.
         _logger.error("Invalid node: " + node.getClass().getName());
         break;
      }
      }
   }
}
