/*
 * Converts each extension's metadata XML string into a map from child element name to a typed
 * value, then stores that map back on the ExtensionInfo. The public parse skips extensions that
 * already hold metadata or have no XML. The private parse walks the root's direct child elements
 * and uses metaTypes to choose a conversion for each name it knows. It hands non-primitive types
 * to deserializeComplexMetadata, which loads the class through the ClassLoaderService and
 * unmarshals it with JAXB.
 */
package com.vmware.vise.extensionfw.impl;

import com.vmware.vise.extensionfw.ExtensionInfo;
import com.vmware.vise.extensionfw.PropertyInfo;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.service.ClassLoaderService;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper class used for complex metadata deserialization
 */
public class ExtensionMetadataParser {
   private static final Log _logger = LogFactory.getLog(ExtensionMetadataParser.class);

   /**
    * Deserializing extension's metadata. It uses ClassLoaderService to load complex classes
    * in the scope of the current bundle.
    */
   public static void parse(ClassLoaderService clService, ExtensionInfo[] extensionInfos,
      Map<String, PropertyInfo> metaTypes) {
      for (ExtensionInfo extensionInfo : extensionInfos) {
         // Extensions that already have metadata are skipped, so calling parse again over the same
         // array does not re-parse them.
         if (extensionInfo.getMetadata() == null &&
               !StringUtil.isNullOrEmpty(extensionInfo.getMetadataXmlStr())) {
            parse(clService, extensionInfo, metaTypes);
         }
      }
   }

   private static void parse(ClassLoaderService clService, ExtensionInfo extensionInfo,
      Map<String, PropertyInfo> metaTypes) {
      Map<String, Object> meta = new HashMap<String, Object>();
      Document doc = XMLUtil.parseXml(extensionInfo.getMetadataXmlStr());
      Element rootElement = doc.getDocumentElement();
      NodeList nodes  = rootElement.getChildNodes();
      for (int i = 0, len = nodes.getLength(); i < len; i++) {
         Node n = nodes.item(i);
         // Only element children count; text, whitespace and comment nodes between them are
         // ignored.
         if (n.getNodeType() == Node.ELEMENT_NODE) {
            Element el = (Element) n;
            String elementName = el.getNodeName();
            // getTextContent joins all descendant text, so for nested markup it loses the tags.
            // Complex types therefore reread the raw XML below.
            String elementValue = n.getTextContent();
            Object value =  elementValue;
            // Element names missing from metaTypes keep their text as a String value.
            if(metaTypes.containsKey(elementName)){
               PropertyInfo pEntry = metaTypes.get(elementName);
               // parseBoolean never throws: "TRUE" gives true, while "yes" or "1" gives false.
               if (pEntry.type.equals(Boolean.class.getName()))  {
                  value = Boolean.parseBoolean(elementValue);
                  meta.put(elementName, value);
                  continue;
               }
               if (pEntry.type.equals(String.class.getName())) {
                  // nothing to do
               } else  if (pEntry.type.equals(Integer.class.getName())) {
                  // Numeric parsing throws NumberFormatException on text such as "5.0" or " 5".
                  // The exception is not caught, so it leaves this extension without metadata and
                  // stops the loop over the remaining extensions.
                  value = Integer.parseInt(elementValue);
                  meta.put(elementName, value);
                  continue;
               } else  if (pEntry.type.equals(Long.class.getName())) {
                  value = Long.parseLong(elementValue);
                  meta.put(elementName, value);
                  continue;
               } else  if (pEntry.type.equals(Float.class.getName())) {
                  value = Float.parseFloat(elementValue);
                  meta.put(elementName, value);
                  continue;
               } else  if (pEntry.type.equals(Double.class.getName())) {
                  value = Double.parseDouble(elementValue);
                  meta.put(elementName, value);
                  continue;
               } else {
                  // complex property, deserialized from its raw xml content
                  String startTag = "<" + pEntry.name + ">";
                  String endTag = "</" + pEntry.name + ">";
                  // The value is the raw text between the first start tag and the first end tag of
                  // that name. For example, "<root><cfg><a>1</a></cfg></root>" with name cfg gives
                  // "<a>1</a>".
                  int complexValStart =
                     extensionInfo.getMetadataXmlStr().indexOf(startTag) + startTag.length();
                  int complexValEnd = extensionInfo.getMetadataXmlStr().indexOf(endTag);
                  String complexValStr = extensionInfo.getMetadataXmlStr().substring(
                     complexValStart, complexValEnd);
                  value = deserializeComplexMetadata(clService, extensionInfo,
                     pEntry, complexValStr);
               }
            }
            // String-typed and unknown elements reach this line with their plain text content.
            meta.put(elementName, value);
         }
      }
      // The map is stored even when the root has no child elements, which marks the extension as
      // parsed.
      extensionInfo.setMetadata(meta);
   }

   /**
    * Helper function to deserialize complex metadata from xml string.
    * Returns the raw string if deserialization fails.
    */
   private static Object deserializeComplexMetadata(
         ClassLoaderService clService,
         ExtensionInfo extensionInfo,
         PropertyInfo pInfo,
         String metadataStr
   ) {
      Object metadata = null;
      StringReader reader = null;
      try {
         reader = new StringReader(metadataStr);
         @SuppressWarnings("rawtypes")
         Class metadataClass = clService.loadClass(pInfo.type);
         Unmarshaller unmarshaller = JAXBContext.newInstance(metadataClass)
               .createUnmarshaller();
         // DTDs and external entities are disabled for the metadata xml
         XMLInputFactory inputFactory = XMLInputFactory.newInstance();
         // Disabling DTD support and external entities stops the stream reader from loading
         // outside content named in the metadata XML.
         inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         metadata = unmarshaller
            .unmarshal(inputFactory.createXMLStreamReader(reader));
      } catch (Exception e) {
         _logger.error("Error when unmarshalling metadata for extension id - " 
               + extensionInfo.getId(), e);
         // On any failure, including a class that cannot be loaded, the raw XML string becomes the
         // value. Callers may therefore see a String where they expect the declared type.
         metadata = metadataStr;
      } finally {
         // The reader is null only if the StringReader constructor itself failed.
         if (reader != null) {
            reader.close();
         }
      }

      return metadata;
   }
}
