package com.vmware.vise.search.impl;

import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.search.PropertyInfo;
import com.vmware.vise.search.util.Strings;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.xml.XmlStreamUtils;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility methods for reading query data from an XML stream.
 */
public final class UnmarshallingUtil {
   private static Log _logger = LogFactory.getLog(UnmarshallingUtil.class);

   private static final String REDIRECT_ATTRIB_NAME = "xlink:href";

   /**
    * Check whether the property is a reference.
    */
   public static boolean isReferenceProperty(XMLStreamReader xsreader) {
      // Any non-empty xlink:href attribute marks the property as a reference.
      assert xsreader != null;
      String refObject = XmlStreamUtils.getAttributeValue(xsreader,
            REDIRECT_ATTRIB_NAME);
      // If the attribute value is null or empty, this is not a reference
      // property
      return !Strings.isNullOrEmpty(refObject);
   }

   /**
    * Get from the current stream a reference to a {@link ReferenceInfo ref} or
    * {@link CompositeReferenceInfo composite ref}: <br>
    * &lt;property xsi:type="..."&gt; <br>
    * &lt;propertyName&gt;propertyValue&lt;/propertyName&gt; <br>
    * &lt;/property&gt;<br>
    *
    * @param xsreader
    * @param prop
    * @throws XMLStreamException
    */
   public static Object processReferenceProperty(XMLStreamReader xsreader,
         PropertyInfo prop) throws XMLStreamException {
      // Acts only when the reader is on a START_ELEMENT. Otherwise it returns null and leaves the
      // reader where it is.
      assert xsreader != null;
      assert prop != null;
      Object propVal = null;

      try {
         if (xsreader.getEventType() == XMLStreamConstants.START_ELEMENT) {
            String redirect = XmlStreamUtils.getAttributeValue(xsreader,
                  REDIRECT_ATTRIB_NAME);
            // Consumes the element's text and leaves the reader on its END_ELEMENT. The text is
            // discarded; the reference comes only from the href. It throws if the element contains
            // child elements.
            xsreader.getElementText();
            propVal = QueryUtil.getReference(redirect);
         }
      } catch (XMLStreamException e) {
         String propName = prop.getName();
         String providerType = "";
         if (prop.getProvider() != null) {
            providerType = prop.getProvider();
         }

         // Logs the provider and property names, then rethrows the same exception.
         String msg = String
               .format(
                     "Error with reference property: (providerType=%1$s, propertyName=%2$s).",
                     providerType, propName);
         _logger.error(msg, e);
         throw e;
      }
      return propVal;
   }

   /**
    * Moves the reader forwards until we hit a StartElement or EndElement. This
    * method is a simpler view to the method
    * xsreader.nextTag().
    *
    * @param reader
    *           cannot be null
    * @throws XMLStreamException
    */
   public static void moveReaderUntilStartOrEndElement(XMLStreamReader reader)
         throws XMLStreamException {
      ValidationUtil.paramsNotNull(reader);

      // always move past the current event
      reader.next();

      // Skips text, comments and other events without throwing, whereas nextTag throws on
      // non-whitespace text. At the end of the stream the reader may rest on an event that is
      // neither tag.
      while (!reader.isStartElement() && !reader.isEndElement()
            && reader.hasNext()) {
         reader.next();
      }
   }
}
