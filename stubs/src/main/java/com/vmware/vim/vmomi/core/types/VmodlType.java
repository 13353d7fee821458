// Stands in for the management server's client binding (outside code): the description of a binding type.
package com.vmware.vim.vmomi.core.types;

/**
 * A type of the binding: its Java class and its name on the wire.
 */
public interface VmodlType {
   Class<?> getTypeClass();

   String getWsdlName();

   VmodlVersion getVersion();

   boolean IsVisible(VmodlVersion version);
}
