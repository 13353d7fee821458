/*
 * Static helpers for loading, parsing, serializing, transforming and querying DOM documents, plus
 * JAXB unmarshalling into objects. The path, File and URL loaders feed into one another: a path
 * becomes a File, a File becomes a file URL, and the URL overload opens a stream and parses it
 * with a builder from the shared factory source. Tag and attribute readers turn empty strings into
 * null, and XPath lookups share one XPath instance. Both unmarshalling methods are synchronized on
 * the class because they share a HashMap cache holding one Unmarshaller per target class. The
 * string variant also lazily creates a shared XMLInputFactory and wraps its reader so that "type"
 * attributes are read as xsi:type with "xs:"-prefixed values.
 */
package com.vmware.vise.util;

import com.vmware.vise.util.io.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A collection of XML-related utilities.
 */
public class XMLUtil {

   private static final Log _logger = LogFactory.getLog(XMLUtil.class);

   /**
    * Single XPath object used by selectNodes and selectSingleNode, and through them by
    * valueForTagInNode and valuesForTagInNode.
    */
   private static final XPath _xpath = XPathFactory.newInstance().newXPath();
   private static final DocumentBuilderFactorySource _builderFactorySource
      = DocumentBuilderFactorySource.INSTANCE;

   private static final XMLInputFactorySource _xmlInputFactorySource
      = XMLInputFactorySource.INSTANCE;
   private static final String UTF8_ENCODING = "UTF-8";

   // Cache of unmarshallers, one per target class
   private static HashMap<Class<?>, Unmarshaller> _unmarshallersByClass =
         new HashMap<Class<?>, Unmarshaller>();
   /**
    * Created on the first call to the synchronized createObjectFromXml and reused by later calls.
    */
   private static XMLInputFactory _xmlInputFactory = null;

   /**
    * Goes through the File overload, which converts the file to a URL and parses it through the
    * URL overload.
    */
   public static Document loadXmlFile(final String filepath)
      throws ParserConfigurationException, IOException, SAXException
   {
      return loadXmlFile(new File(filepath));
   }

   /**
    * The stream is closed in the finally block whether parsing succeeds or throws, so the caller
    * must not use it afterwards.
    */
   public static Document loadXmlFile(final InputStream fileInputStream)
      throws ParserConfigurationException, IOException, SAXException
   {
      try {
         DocumentBuilder builder = _builderFactorySource.createDocumentBuilder();
         return builder.parse(fileInputStream);
      } finally {
         StreamUtil.close(fileInputStream);
      }
   }

   /**
    * A null file yields null rather than an exception; any other file is converted to a file: URL
    * and parsed by the URL overload.
    */
   public static Document loadXmlFile(final File file)
      throws ParserConfigurationException, IOException, SAXException
   {
      if (file == null) {
         return null;
      } else {
         return loadXmlFile(file.toURI().toURL());
      }
   }

   /**
    * inputStream stays null if createDocumentBuilder or openStream throws before the assignment,
    * and the finally block then hands that null to StreamUtil.close.
    */
   public static Document loadXmlFile(final URL url)
      throws ParserConfigurationException, IOException, SAXException
   {
      InputStream inputStream = null;
      try {
         DocumentBuilder builder = _builderFactorySource.createDocumentBuilder();
         inputStream = url.openStream();
         return builder.parse(inputStream);
      } finally {
         StreamUtil.close(inputStream);
      }
   }

   /**
    * Unlike the loaders, this never throws: any failure, including a null or malformed string, is
    * logged and turned into a null return.
    */
   public static Document parseXml(final String xml) {
      try {
         DocumentBuilder builder = _builderFactorySource.createDocumentBuilder();
         return builder.parse(new InputSource(new StringReader(xml)));
      } catch (Exception e) {
         _logger.error("Error when loading xml string", e);
         return null;
      }
   }

   /**
    * Keeps the XML declaration at the start of the output.
    */
   public static String xmlToString(final Node node)
      throws IOException
   {
      return xmlToString(node, false);
   }

   public static String xmlToString(final Node node, boolean omitXmlDeclaration)
      throws IOException
   {
      // Use the JDK's built-in Xalan transformer unless another transformer
      // factory has been configured.
      final String JAXP_TRANSFORMER_FACTORY = "javax.xml.transform.TransformerFactory";
      final String FULL_TRANSFORMER = "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl";
      // The system property is process-wide, so setting it here also affects every later
      // TransformerFactory.newInstance call in the JVM that finds no other setting.
      if (System.getProperty(JAXP_TRANSFORMER_FACTORY) == null) {
         System.setProperty(JAXP_TRANSFORMER_FACTORY, FULL_TRANSFORMER);
      }

      final DOMSource source = new DOMSource(node);

      final StringWriter writer = new StringWriter();
      final StreamResult result = new StreamResult(writer);

      // A new factory and identity transformer are created on each call; nothing is cached.
      final TransformerFactory f = TransformerFactory.newInstance();
      try {
         final Transformer t = f.newTransformer();
         if (omitXmlDeclaration) {
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         }
         t.transform(source, result);
      } catch (Exception e) {
         // IOExceptions pass through unchanged and any other failure, such as a
         // TransformerException, is wrapped, so callers only deal with IOException.
         if (e instanceof IOException) {
            throw (IOException)e;
         } else {
            throw new IOException(e);
         }
      }

      return writer.toString();
   }

   /**
    * apply the given XSLT to provided XML using the default JAXP transformer.
    *
    * @param xmlString XML input to be transformed
    * @param xslInputStream XSLT stream describing how to perform the transform
    * @return transformed XML, or xml string passed in if either param is null
    * @throws TransformerException
    * @throws TransformerConfigurationException
    */
   public static String xslTransform(final String xmlString, final InputStream
         xslInputStream) throws TransformerException,
         TransformerConfigurationException {
      // If either argument is null, xmlString is returned unchanged and no transformer is created;
      // a null xmlString is returned as null.
      if (xmlString == null || xslInputStream == null) {
         return xmlString;
      }

      final StreamSource xslSource = new StreamSource(xslInputStream);
      final TransformerFactory transFact = TransformerFactory.newInstance();
      final Transformer trans = transFact.newTransformer(xslSource);

      StringReader xmlStringReader = new StringReader(xmlString);
      StreamSource xmlSource = new StreamSource(xmlStringReader);

      // Output goes to a byte buffer and is decoded as UTF-8 on success.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StreamResult xmlResult = new StreamResult(baos);

      String transformedXml = "";
      try {
         trans.transform(xmlSource, xmlResult);
         transformedXml = baos.toString(UTF8_ENCODING);
      } catch (final UnsupportedEncodingException e) {
         // UTF-8 is a charset every JVM must support, so the platform-charset fallback below is
         // not expected to run.
         _logger.error(e);
         transformedXml = baos.toString();
      } finally {
         // Only the reader made here is closed; xslInputStream stays open and remains the caller's
         // to close.
         xmlStringReader.close();
      }

      return transformedXml;
   }

   /**
    * Applies indentation to the given file and rewrites it in place.
    *
    * @param file
    */
   public static void prettyFormatXml(final File file) throws Exception {
      // A null file makes loadXmlFile return null, which is then wrapped in the DOMSource below.
      final Node xmlNode = loadXmlFile(file);
      final Transformer transformer =
         TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // Vendor output property in the Apache Xalan namespace that sets four spaces per indent
      // level; the standard INDENT key alone does not set a width.
      transformer.setOutputProperty(
            "{http://xml.apache.org/xslt}indent-amount", "4");
      StreamResult result = null;
      Writer writer = null;
      try {
         writer = new OutputStreamWriter(new FileOutputStream(file, false), UTF8_ENCODING);
         result = new StreamResult(writer);
         // The file was fully loaded into a DOM above, before the stream with append=false
         // truncated it. Opening the writer first would leave nothing to reformat.
         transformer.transform(new DOMSource(xmlNode), result);
         writer.flush();
      } finally {
         // Closing the OutputStreamWriter also closes the FileOutputStream it wraps.
         StreamUtil.close(writer);
         if (result != null) {
            StreamUtil.close(result.getOutputStream());
         }
      }
   }

   /**
    * Element.getAttribute returns an empty string for both a missing attribute and an empty value,
    * and both become null here, so callers cannot tell them apart.
    */
   public static String getAttribute(final Element element, final String attrName) {
      ValidationUtil.paramsNotNull(element, attrName);
      String attrValue = element.getAttribute(attrName);
      if (attrValue.length() == 0) {
         attrValue = null;
      }
      return attrValue;
   }

   /**
    * Only the exact lowercase strings "true" and "false" are recognised; for example "TRUE",
    * "yes", an empty value or a missing attribute all give defaultValue.
    */
   public static boolean getBooleanAttribute(final Element element,
                                             final String attrName, final boolean defaultValue)
   {
      ValidationUtil.paramsNotNull(element, attrName);
      String valueText = getAttribute(element, attrName);
      if (valueText != null) {
         if (valueText.equals("true")) {
            return true;
         } else if (valueText.equals("false")) {
            return false;
         }
      }
      return defaultValue;
   }

   /**
    * Only direct children are searched and the first match in document order is returned.
    * getNodeName includes any namespace prefix, so a child named "ns:item" does not match "item".
    */
   public static Element getChildTag(final Node node, final String tagName) {
      ValidationUtil.paramsNotNull(node, tagName);

      NodeList nodeList = node.getChildNodes();
      int length = nodeList.getLength();
      for (int i = 0; i < length; i++) {
         Node childNode = nodeList.item(i);
         if (childNode.getNodeType() == Node.ELEMENT_NODE) {
            if (childNode.getNodeName().equals(tagName)) {
               return (Element) childNode;
            }
         }
      }
      return null;
   }

   /**
    * Uses the same matching as getChildTag but collects every match in document order; no match
    * gives an empty list, never null.
    */
   public static List<Element> getChildTags(final Node node, final String tagName){
      ValidationUtil.paramsNotNull(node, tagName);

      List<Element> children = new ArrayList<Element>();
      NodeList nodeList = node.getChildNodes();
      int length = nodeList.getLength();
      for (int i = 0; i < length; i++) {
         Node childNode = nodeList.item(i);
         if (childNode.getNodeType() == Node.ELEMENT_NODE) {
            if (childNode.getNodeName().equals(tagName)) {
               children.add((Element)childNode);
            }
         }
      }

      return children;
   }

   /**
    * Only node is checked here; a null tagName is rejected inside getChildTag.
    */
   public static String getChildTagValue(final Node node, final String tagName) {
      ValidationUtil.paramsNotNull(node);

      Element childTag = getChildTag(node, tagName);
      if (childTag == null) {
         return null;
      } else {
         return getTagValue(childTag);
      }
   }

   /**
    * Reads only the element's direct children; the result is trimmed and becomes null when nothing
    * but whitespace is left.
    */
   public static String getTagValue(final Element element) {
      ValidationUtil.paramsNotNull(element);

      String tagValue = null;
      NodeList childNodes = element.getChildNodes();
      int length = childNodes.getLength();
      // With one child its own value is used, which is null when that child is an element. With
      // several children only values the children hold themselves are joined, so for text "a",
      // element <b>x</b>, text "c" the result is "ac".
      if (length == 1) {
         tagValue = element.getFirstChild().getNodeValue();
      } else if (length != 0) {
         // Concatenate the values of all child nodes that have one.
         StringBuffer buffer = new StringBuffer();
         for (int i = 0; i < length; i++) {
            Node childNode = childNodes.item(i);
            String nodeValue = childNode.getNodeValue();
            if (nodeValue != null) {
               buffer.append(nodeValue);
            }
         }
         tagValue = buffer.toString();
      }
      // Examples: "  hi  " becomes "hi", and "   " becomes null.
      if (tagValue != null) {
         tagValue = tagValue.trim();
         if (tagValue.length() == 0) {
            tagValue = null;
         }
      }
      return tagValue;
   }

   /**
    * Each element child of fromNode is deep-copied into toNode's document with importNode and
    * appended to toNode, so fromNode keeps its children; text, comment and other non-element
    * children are skipped.
    */
   public static void addChildTags(final Node fromNode, final Node toNode) {
      ValidationUtil.paramsNotNull(fromNode, toNode);

      NodeList children = fromNode.getChildNodes();
      // getOwnerDocument returns null when toNode is itself a Document, so toNode must be a node
      // inside a document.
      Document toDoc = toNode.getOwnerDocument();
      for (int i = 0, length = children.getLength(); i < length; i++) {
         Node child = children.item(i);
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            Node destNode = toDoc.importNode(child, true);
            toNode.appendChild(destNode);
         }
      }
   }

   /**
    * node must be an Element because of the cast. Only direct children match, the first match in
    * document order is used, and getTextContent joins the text of all its descendants.
    */
   public static String valueForTagInNode(final Node node, final String tagName,
                                          final boolean optional)
   {
      ValidationUtil.paramsNotNull(node, tagName);

      // tagName is placed into the XPath expression as is, so characters such as "[" or "/" change
      // the query; escapeXmlTag exists for tags that contain them.
      Node target = selectSingleNode((Element) node, "./" + tagName);
      if (target == null) {
         if (!optional) {
            throw new IllegalStateException("required element not found: " + tagName);
         }
         return null;
      }

      return target.getTextContent();
   }

   /**
    * Returns the text content of each matching direct child in document order; absent children
    * give an empty array when optional and an IllegalStateException otherwise.
    */
   public static String[] valuesForTagInNode(final Node node, final String tagName,
                                             final boolean optional)
   {
      ValidationUtil.paramsNotNull(node, tagName);

      NodeList targets = selectNodes((Element) node, "./" + tagName);
      // selectNodes returns null when the expression cannot be evaluated, and that case is handled
      // like no match.
      if (targets == null || targets.getLength() == 0) {
         if (!optional) {
            throw new IllegalStateException("required element not found: " + tagName);
         }
         return new String[0];
      }

      String[] results = new String[targets.getLength()];
      for (int i = 0; i < targets.getLength(); i++) {
         Node targetNode = targets.item(i);
         results[i] = targetNode.getTextContent();
      }

      return results;
   }

   /**
    * Only the immediate parent is examined. getAttributes returns null for nodes that are not
    * elements, such as a Document parent, and that also gives null.
    */
   public static String getParentAttribute(final Node node, final String attrName) {
      ValidationUtil.paramsNotNull(node, attrName);

      Node parentNode = node.getParentNode();
      if (parentNode == null) {
         return null;
      }

      NamedNodeMap attributes = parentNode.getAttributes();
      if (attributes == null) {
         return null;
      }

      Node attributeNode = attributes.getNamedItem(attrName);
      if (attributeNode == null) {
         return null;
      } else {
         return attributeNode.getNodeValue();
      }
   }

   /**
    * XPATH is rather picky about what can appear in an XML tag, so
    * characters that would break an xpath expression are replaced
    * with underscore-delimited codes.
    *
    * @param tag
    * @return the tag with any xpath-unfriendly characters replaced with
    *         underscore-delimited codes
    */
   public static String escapeXmlTag(final String tag) {
      // Example: "a[@id='1']" becomes "a_ob__at_id_eq__sq_1_sq__cb_".
      if (tag == null) {
         return null;
      }

      return tag
         .replace("[", "_ob_")
         .replace("]", "_cb_")
         .replace("@", "_at_")
         .replace("=", "_eq_")
         .replace("'", "_sq_")
         .replace("\"", "_dq_")
         .replace("/", "_sl_");
   }

   /**
    * Reverses escapeXmlTag by replacing each code with its character, so "a_ob_1_cb_" becomes
    * "a[1]".
    */
   public static String unescapeXmlTag(final String tag) {
      if (tag == null) {
         return null;
      }

      return tag
         .replace("_ob_", "[")
         .replace("_cb_", "]")
         .replace("_at_", "@")
         .replace("_eq_", "=")
         .replace("_sq_", "'")
         .replace("_dq_", "\"")
         .replace("_sl_", "/");
   }

   /**
    * An expression that cannot be evaluated yields null here, whereas selectSingleNode throws
    * IllegalArgumentException for the same input.
    */
   public static NodeList selectNodes(final Element context, final String xpath) {
      ValidationUtil.paramsNotNull(context, xpath);

      NodeList result = null;
      try {
         Object xpathResult = _xpath.evaluate(xpath, context, XPathConstants.NODESET);
         result = (NodeList) xpathResult;
      } catch (XPathExpressionException e) {
      }
      return result;
   }

   public static Node selectSingleNode(final Element context, final String xpath) {
      ValidationUtil.paramsNotNull(context, xpath);

      Node result = null;
      try {
         // The expression is evaluated as a full node set and only its first item is kept.
         Object xpathResult = _xpath.evaluate(xpath, context, XPathConstants.NODESET);
         NodeList list = (NodeList) xpathResult;
         // Returns the first match in document order. No match gives null, and an expression that
         // fails to evaluate raises IllegalArgumentException.
         if (list.getLength() > 0) {
            result = list.item(0);
         }
      } catch (XPathExpressionException e) {
         throw new IllegalArgumentException("Invalid xpath expression: " + xpath, e);
      }
      return result;
   }

   /**
    * The class lock serializes this method and createObjectFromNode, which share the Unmarshaller
    * cache, and it also guards the lazy creation of _xmlInputFactory.
    */
   @SuppressWarnings("unchecked")
   public static synchronized <T> T createObjectFromXml(final String xmlText,
         final Class<T> klass) throws Exception {
      T instance = null;

      Unmarshaller unmarshaller =
            _unmarshallersByClass.get(klass);

      // The first request for a class builds a JAXBContext and caches its Unmarshaller; later
      // calls reuse it, and no entry is ever removed.
      if (unmarshaller == null) {
         JAXBContext context = JAXBContext.newInstance(klass);
         unmarshaller = context.createUnmarshaller();
         _unmarshallersByClass.put(klass, unmarshaller);
      }

      if (_xmlInputFactory == null) {
         _xmlInputFactory = _xmlInputFactorySource.createXMLInputFactory();
      }

      // A null xmlText makes the StringBuffer constructor throw NullPointerException.
      StringBuffer xml = new StringBuffer(xmlText);
      XMLStreamReader reader = _xmlInputFactory
            .createXMLStreamReader(new StringReader(xml.toString()));

      // the custom stream reader delegate maps "type" attributes to the XML
      // schema instance namespace and prefixes their values with "xs:"
      instance = (T)(unmarshaller.unmarshal(new CustomStreamReaderDelegate(reader)));

      return instance;
   }

   /*
    * Performs the JAX-B conversion directly from a node
    */
   @SuppressWarnings("unchecked")
   public static synchronized <T> T createObjectFromNode(final Node in, final Class<T> klass)
         throws JAXBException {
      // The node goes straight to the unmarshaller, so "type" attributes are not remapped here as
      // they are in createObjectFromXml.
      ValidationUtil.paramsNotNull(in, klass);

      Unmarshaller unmarshaller =
            _unmarshallersByClass.get(klass);

      if (unmarshaller == null) {
         JAXBContext context = JAXBContext.newInstance(klass);
         unmarshaller = context.createUnmarshaller();
         _unmarshallersByClass.put(klass, unmarshaller);
      }

      return (T) unmarshaller.unmarshal(in);
   }

   /**
    * Wraps the parser's reader so JAXB sees every attribute with local name "type", whatever its
    * namespace, as xsi:type. For example, type="string" is reported as xsi:type="xs:string", and
    * the custom namespace context resolves "xs" to the XML Schema namespace.
    */
   private static class CustomStreamReaderDelegate extends StreamReaderDelegate {
      public CustomStreamReaderDelegate(final XMLStreamReader reader) {
         super(reader);
      }

      // "type" attributes are reported in the XML schema instance namespace
      @Override
      public String getAttributeNamespace(int index) {
         // Matching is by local name alone, so type attributes with no namespace or any other
         // namespace are all reported in the schema instance namespace.
         String localAttributeName = getAttributeLocalName(index);
         if ("type".equals(localAttributeName)) {
            return "http://www.w3.org/2001/XMLSchema-instance";
         } else {
            return super.getAttributeNamespace(index);
         }
      }

      // values of "type" attributes get the "xs:" prefix, which
      // CustomNamespaceContext resolves to the XML schema namespace
      @Override
      public String getAttributeValue(int index) {
         String localAttributeName = getAttributeLocalName(index);
         if ("type".equals(localAttributeName)) {
            String attrValue = super.getAttributeValue(index);
            return "xs:" + attrValue;
         } else {
            return super.getAttributeValue(index);
         }
      }

      @Override
      public NamespaceContext getNamespaceContext() {
         // Each call wraps the current context in a new CustomNamespaceContext, so the "xs" prefix
         // added to type values resolves even when the document never declares it.
         NamespaceContext namespaceContext = super.getNamespaceContext();
         return new CustomNamespaceContext(namespaceContext);
      }
   }

   /**
    * Forwards every lookup to the wrapped context except the prefix "xs", which always maps to the
    * XML Schema namespace, even over a binding the document itself gives to that prefix.
    */
   private static class CustomNamespaceContext implements NamespaceContext {
      public NamespaceContext _context;

      public CustomNamespaceContext(final NamespaceContext namespaceContext) {
         _context = namespaceContext;
      }

      @SuppressWarnings("rawtypes")
      @Override
      public Iterator getPrefixes(String namespaceURI) {
         return _context.getPrefixes(namespaceURI);
      }

      @Override
      public String getPrefix(String namespaceURI) {
         return _context.getPrefix(namespaceURI);
      }

      @Override
      public String getNamespaceURI(String prefix) {
         if ("xs".equals(prefix)) {
            return "http://www.w3.org/2001/XMLSchema";
         } else {
            return _context.getNamespaceURI(prefix);
         }
      }
   }
}
