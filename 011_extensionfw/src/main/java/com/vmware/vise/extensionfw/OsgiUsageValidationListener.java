package com.vmware.vise.extensionfw;

/**
 * Listener for validation checks on OSGi usage violations.
 *
 * It is used to listen for validations checks related to plugin package deployment,
 * which should be performed by deployer in different situations.
 */
public interface OsgiUsageValidationListener {
    /**
     * Notifies this listener object that a OSGi validation check has failed.
     *
     * @param osgiInfo
     *            information about the plugin / JAR file for which a OSGi issue was
     *            encountered
     */
    void validationCheckFailed(OsgiWarningInfo osgiInfo);
}
