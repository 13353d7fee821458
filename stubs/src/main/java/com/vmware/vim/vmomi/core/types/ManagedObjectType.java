// Stands in for the management server's client binding (outside code): the description of a managed object type.
package com.vmware.vim.vmomi.core.types;

/**
 * A managed object type; its properties are the getters and its methods the other methods of its
 * interface.
 */
public interface ManagedObjectType extends ComplexType {
   ManagedProperty getManagedProperty(String name);

   ManagedProperty[] getManagedProperties();

   ManagedMethod[] getManagedMethods();
}
