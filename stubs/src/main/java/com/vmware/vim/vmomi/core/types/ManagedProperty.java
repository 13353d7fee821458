// Stands in for the management server's client binding (outside code): the description of a managed object's property.
package com.vmware.vim.vmomi.core.types;

/**
 * A property of a managed object type.
 */
public interface ManagedProperty extends VmodlField {
   java.lang.reflect.Method getGetter();
}
