// Stands in for the management server's client binding (outside code): the description of a property.
package com.vmware.vim.vmomi.core.types;

/**
 * A named property of a structured type.
 */
public interface VmodlField {
   String getName();

   VmodlType getType();
}
