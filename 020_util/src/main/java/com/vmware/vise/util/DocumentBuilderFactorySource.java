package com.vmware.vise.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates DOM parsers that do not resolve external entities or DTDs.
 */
public final class DocumentBuilderFactorySource {

   public static final DocumentBuilderFactorySource INSTANCE =
         new DocumentBuilderFactorySource();

   private DocumentBuilderFactorySource() {
   }

   /**
    * @return a new namespace-aware factory with external entities turned off
    */
   public DocumentBuilderFactory createDocumentBuilderFactory() {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setExpandEntityReferences(false);
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      return factory;
   }

   /**
    * @return a new parser from {@link #createDocumentBuilderFactory()}
    */
   public DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
      return createDocumentBuilderFactory().newDocumentBuilder();
   }
}
