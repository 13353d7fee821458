// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.sso.admin;

/**
 * The sign-in server's configuration management object: authentication policy, the certificates
 * it signs tokens with and the clock tolerance (milliseconds) it allows.
 */
public interface ConfigurationManagementService extends com.vmware.vim.binding.vmodl.ManagedObject {

    AuthnPolicy getAuthnPolicy();

    void setAuthnPolicy(AuthnPolicy authnPolicy);

    String[] getTrustedCertificates();

    long getClockTolerance();
}
