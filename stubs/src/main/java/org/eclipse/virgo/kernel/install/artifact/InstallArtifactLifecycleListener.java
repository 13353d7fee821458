/*
 * Stand-in for the Eclipse Virgo kernel API (org.eclipse.virgo.kernel.install.artifact), which
 * is not served by Maven Central. Only the members the project calls; nothing in this server
 * runs a Virgo kernel.
 */
package org.eclipse.virgo.kernel.install.artifact;

/**
 * Told about each stage of the life cycle of installed artifacts.
 */
public interface InstallArtifactLifecycleListener {

   void onInstalling(InstallArtifact artifact);

   void onInstallFailed(InstallArtifact artifact);

   void onInstalled(InstallArtifact artifact);

   void onResolving(InstallArtifact artifact);

   void onResolveFailed(InstallArtifact artifact);

   void onResolved(InstallArtifact artifact);

   void onStarting(InstallArtifact artifact);

   void onStartFailed(InstallArtifact artifact, Throwable cause);

   void onStartAborted(InstallArtifact artifact);

   void onStarted(InstallArtifact artifact);

   void onStopping(InstallArtifact artifact);

   void onStopFailed(InstallArtifact artifact, Throwable cause);

   void onStopped(InstallArtifact artifact);

   void onUnresolved(InstallArtifact artifact);

   void onUninstalling(InstallArtifact artifact);

   void onUninstallFailed(InstallArtifact artifact, Throwable cause);

   void onUninstalled(InstallArtifact artifact);
}
