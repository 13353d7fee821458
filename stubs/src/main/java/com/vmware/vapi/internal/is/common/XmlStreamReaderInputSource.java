/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): an input source over a StAX reader.
 */
package com.vmware.vapi.internal.is.common;

import com.vmware.vapi.is.XmlInputSource;

import javax.xml.stream.XMLStreamReader;

public class XmlStreamReaderInputSource implements XmlInputSource {
   private final XMLStreamReader _reader;

   public XmlStreamReaderInputSource(XMLStreamReader reader) {
      _reader = reader;
   }

   @Override
   public XMLStreamReader getReader() {
      return _reader;
   }
}
