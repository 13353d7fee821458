package com.vmware.vise.extensionfw;

import java.util.Map;

/**
 * Parses the metadata of extensions with the given filter property types.
 */
public interface IExtensionInfoMetadataParser {

   void parse(Iterable<ExtensionInfo> extensions, Map<String, PropertyInfo> propertyTypes);
}
