package com.vmware.vise.search.metadata;

/**
 * Told when a descriptor source is added to a {@link MetadataDirectory}.
 */
public interface MetadataListener {
   void handleEvent(MetadataEvent event);
}
