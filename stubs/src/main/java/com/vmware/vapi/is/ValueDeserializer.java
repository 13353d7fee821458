/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): reads a value without a static type.
 */
package com.vmware.vapi.is;

public interface ValueDeserializer {
   /**
    * Reads the element the source is on and leaves the reader on the next start or end tag.
    *
    * @return a StructValue for an element with child elements, its text otherwise
    */
   Object deserialize(XmlInputSource source) throws Exception;
}
