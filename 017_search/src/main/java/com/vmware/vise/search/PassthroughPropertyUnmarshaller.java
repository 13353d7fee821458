package com.vmware.vise.search;

import com.vmware.vise.search.impl.UnmarshallingUtil;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Unmarshaller that passes the text of the value element through as a string.
 */
public final class PassthroughPropertyUnmarshaller implements PropertyUnmarshaller {

   @Override
   public ValueEx<Object> getValue(PropertyInfo propertyInfo, XMLStreamReader reader)
         throws XMLStreamException {
      String text = reader.getElementText();
      UnmarshallingUtil.moveReaderUntilStartOrEndElement(reader);
      return new ValueEx<Object>(text);
   }
}
