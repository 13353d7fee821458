package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.admin.AuthnPolicy;

/**
 * Reads and writes the sign-in server's authentication policy.
 */
public interface ConfigurationManagementService {

    /**
     * @return the current authentication policy, with its client certificate policy
     */
    AuthnPolicy getAuthnPolicy();

    /**
     * Replaces the authentication policy.
     *
     * @param authnPolicy the new policy
     */
    void setAuthnPolicy(AuthnPolicy authnPolicy);
}
