// Stands in for the management server's client binding (outside code): the description of a structured binding type.
package com.vmware.vim.vmomi.core.types;

/**
 * A type with named properties.
 */
public interface ComplexType extends VmodlType {
   VmodlField[] getProperties();

   VmodlField getProperty(String name);
}
