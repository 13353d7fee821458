package com.vmware.vise.extensionfw;

/**
 * Whether the signature of a plugin package was verified.
 */
public enum PluginPackageSigningState {
   /**
    * The signature was not checked.
    */
   UNKNOWN
}
