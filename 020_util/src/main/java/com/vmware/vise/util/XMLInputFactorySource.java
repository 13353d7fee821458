package com.vmware.vise.util;

import javax.xml.stream.XMLInputFactory;

/**
 * Creates StAX input factories that do not resolve external entities or DTDs.
 */
public final class XMLInputFactorySource {

   public static final XMLInputFactorySource INSTANCE = new XMLInputFactorySource();

   private XMLInputFactorySource() {
   }

   public XMLInputFactory createXMLInputFactory() {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      return factory;
   }
}
