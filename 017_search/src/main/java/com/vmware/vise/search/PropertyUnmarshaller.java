package com.vmware.vise.search;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Turns the XML of a property value in a search result into a Java value.
 */
public interface PropertyUnmarshaller {
   /**
    * Reads the value of the property from the reader, which sits on the value's start element;
    * the reader is left past the value. Errors that do not stop the reading are returned in the
    * result.
    */
   ValueEx<Object> getValue(PropertyInfo propertyInfo, XMLStreamReader reader)
         throws XMLStreamException;
}
