/*
 * Receives artifact lifecycle events from the Virgo kernel and writes one debug line per event,
 * naming the stage and the artifact; it does nothing else with them. Every callback hands a fixed
 * stage label to one helper, so all stages share the same message format and the same debug-level
 * check.
 */
package com.vmware.vise.extensionfw.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.virgo.kernel.install.artifact.InstallArtifact;
import org.eclipse.virgo.kernel.install.artifact.InstallArtifactLifecycleListener;

/**
 * Holds no state besides the logger, so one instance can serve any number of artifacts and events.
 */
public class InstallArtifactLifecycleListenerHelper implements
        InstallArtifactLifecycleListener {
   
   private static final Log _logger = LogFactory.getLog(InstallArtifactLifecycleListenerHelper.class);
   
	@Override
	public void onInstalling(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Installing");
	}

	@Override
	public void onInstallFailed(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Install Failed");
	}

	@Override
	public void onInstalled(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Installed");
	}

	@Override
	public void onResolving(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Resolving");
	}

	@Override
	public void onResolveFailed(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Resolve Failed");
	}

	@Override
	public void onResolved(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Resolved");
	}

	@Override
	public void onStarting(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Starting");
	}

	/**
	 * The failure cause is not passed to the helper; only the stage label and artifact name are
	 * logged, as for the other two failure callbacks.
	 */
	@Override
	public void onStartFailed(InstallArtifact artifact, Throwable cause) {
	   logDebugMessageIfNeeded(artifact, "Start Failed");
	}

	@Override
	public void onStartAborted(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Start Aborted");
	}

	@Override
	public void onStarted(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Started");
	}

	@Override
	public void onStopping(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Stopping");
	}

	@Override
	public void onStopFailed(InstallArtifact artifact, Throwable cause) {
	   logDebugMessageIfNeeded(artifact, "Stop Failed");
	}

	@Override
	public void onStopped(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Stopped");
	}

	@Override
	public void onUnresolved(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Unresolved");
	}

	@Override
	public void onUninstalling(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Uninstalling");
	}

	@Override
	public void onUninstallFailed(InstallArtifact artifact, Throwable cause) {
	   logDebugMessageIfNeeded(artifact, "Uninstall Failed");
	}

	@Override
	public void onUninstalled(InstallArtifact artifact) {
	   logDebugMessageIfNeeded(artifact, "Uninstalled");
	}
	
	/**
	 * The isDebugEnabled check skips building the formatted string when debug is off; with it on,
	 * a started artifact named web gives Artifact Stage / Name: Started / web.
	 */
	private void logDebugMessageIfNeeded(InstallArtifact artifact, String stage) {
	   if (_logger.isDebugEnabled()) {
	      _logger.debug(String.format("Artifact Stage / Name: %s / %s ", stage, artifact.getName()));
	   }
	}
}
