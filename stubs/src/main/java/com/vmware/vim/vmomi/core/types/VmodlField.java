// Stands in for the management server's client binding (outside code): the description of a property.
package com.vmware.vim.vmomi.core.types;

/**
 * A named property of a structured type.
 */
public interface VmodlField {
   String getName();

   VmodlType getType();

   /** The managed object type a link property points to, null for other properties. */
   VmodlType getLinkType();

   VmodlVersion getVersion();

   boolean isLink();

   CollectionType getCollectionType();

   /** How a property holds several values. */
   enum CollectionType {
      NONE, ARRAY, LIST
   }
}
