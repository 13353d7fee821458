// Stands in for the management server's client binding (outside code): the description of a data object type.
package com.vmware.vim.vmomi.core.types;

/**
 * A data object type; its properties are the public fields of its class.
 */
public interface DataObjectType extends ComplexType {
}
