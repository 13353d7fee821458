package com.vmware.vise.search.metadata;

import com.vmware.vise.util.i18n.MessageLocalizer;

import java.util.Collection;

/**
 * Write access to the store of a descriptor directory.
 *
 * @param <T> the descriptor type
 */
interface DescriptorDirectoryStoreAccess<T> {
   /**
    * Adds the descriptors, localized with the given localizer.
    */
   void addAll(Collection<T> descriptors, MessageLocalizer localizer);

   /**
    * Removes all descriptors.
    */
   void clearAll();
}
