package com.vmware.vise.extensionfw.compatibility;

import com.vmware.vise.util.IdVersionPair;

/**
 * Tells whether a plugin package is compatible with this server.
 */
public interface PluginPackageCompatibilityService {

   CompatibilityStatus getStatus(IdVersionPair pkgRef);
}
