// Stands in for the management server's client binding (outside code): the description of an array type.
package com.vmware.vim.vmomi.core.types;

/**
 * An array of another binding type.
 */
public interface VmodlArrayType extends VmodlType {
   VmodlType getComponentType();
}
