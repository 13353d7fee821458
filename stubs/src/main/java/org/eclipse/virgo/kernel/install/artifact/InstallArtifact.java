/*
 * Stand-in for the Eclipse Virgo kernel API (org.eclipse.virgo.kernel.install.artifact), which
 * is not served by Maven Central. Only the members the project calls; nothing in this server
 * runs a Virgo kernel.
 */
package org.eclipse.virgo.kernel.install.artifact;

import org.osgi.framework.Version;

/**
 * An artifact (bundle, plan, ...) installed in the kernel.
 */
public interface InstallArtifact {

   String getName();

   Version getVersion();
}
