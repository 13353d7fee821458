// Stands in for the management server's client binding (outside code): the reader of binding values from XML.
package com.vmware.vim.vmomi.core.soap;

import javax.xml.stream.XMLStreamReader;

import com.vmware.vim.vmomi.core.types.VmodlField;

/**
 * Reads the value of a property from XML.
 */
public interface Unmarshaller {
   Object unmarshal(VmodlField field, XMLStreamReader reader) throws Exception;
}
