package com.vmware.vise.search;

import com.vmware.vise.metadata.ObjectModelProvider;

import org.w3c.dom.Document;

/**
 * Where plug-ins add to the search: object model providers, search metadata and property
 * unmarshallers, each under a namespace or id.
 */
public interface SearchServiceExtensionRegistry {
   void registerProvider(ObjectModelProvider provider, String namespace);

   void unregisterProvider(String namespace);

   /**
    * Adds the search metadata of the document under the id; its texts are localized with the
    * resource bundle <code>resBasePath</code> of the class loader (both may be null).
    */
   void registerMetadata(String uniqueId, Document doc, ClassLoader cl, String resBasePath);

   void registerMetadata(String uniqueId, Document doc);

   void unregisterMetadata(String uniqueId);

   void registerUnmarshaller(String namespace, PropertyUnmarshaller unmarshaller);

   void unregisterUnmarshaller(String namespace);
}
