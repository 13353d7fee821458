/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): the XML a value is read from.
 */
package com.vmware.vapi.is;

import javax.xml.stream.XMLStreamReader;

public interface XmlInputSource {
   /**
    * @return the reader, on the start element of the value
    */
   XMLStreamReader getReader();
}
