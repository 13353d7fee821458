package com.vmware.vise.extensionfw.compatibility;

/**
 * Compatibility of a plugin package with this server.
 */
public enum CompatibilityStatus {
   unknown,
   compatible,
   incompatible
}
