/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): reads a value of a known type.
 */
package com.vmware.vapi.is;

import com.vmware.vapi.bindings.type.Type;

public interface Deserializer {
   /**
    * Reads the element the source is on (as many sibling elements as a list needs) and leaves
    * the reader on the next start or end tag.
    */
   Object deserialize(XmlInputSource source, Type type) throws Exception;
}
