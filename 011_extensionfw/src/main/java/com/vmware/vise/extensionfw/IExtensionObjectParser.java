package com.vmware.vise.extensionfw;

/**
 * Parses the objects of the extensions of an extension point.
 */
public interface IExtensionObjectParser {

   void parse(ExtensionPointInfo point, Iterable<ExtensionInfo> extensions);
}
