package com.vmware.vise.search.impl;

import com.vmware.vise.search.PropertyUnmarshaller;
import com.vmware.vise.search.SearchServiceExtensionRegistry;
import com.vmware.vise.search.metadata.CodeFlavor;
import com.vmware.vise.search.metadata.MetadataDirectory;
import com.vmware.vise.util.Directory;

/**
 * Wraps the public {@link SearchServiceExtensionRegistry} interface
 * with additional API for internal use.
 */
interface SearchServiceExtensionRegistryInternal extends SearchServiceExtensionRegistry {
   /**
    * These operations are not offered by the public registry interface; SearchServiceFactory
    * depends on them to set up the core namespace.
    */
   TypeRefDirectory getTypeRefDirectory();

   MetadataDirectory getMetadataDirectory(CodeFlavor flavor);

   // return the default metadata directory
   MetadataDirectory getMetadataDirectory();

   Directory<PropertyUnmarshaller> getUnmarshallerDirectory();

   /**
    * Once reserved, a namespace's provider and unmarshaller can be set only once and never
    * removed.
    */
   void addReservedNamespace(String namespace);
}
