/*
 * Stand-in for the sign-in server's configuration management object (outside code, a sign-in
 * service that is not rebuilt here). It keeps the authentication policy in memory: at first
 * password sign-in only, smart cards off, no trusted CAs and no OIDs.
 */
package com.vmware.vim.binding.sso.admin;

public class ConfigurationManagementService {

    private AuthnPolicy _authnPolicy;

    public ConfigurationManagementService() {
        _authnPolicy = new AuthnPolicy();
        _authnPolicy.setPasswordAuthnEnabled(true);
        _authnPolicy.setClientCertPolicy(new ClientCertPolicy());
    }

    public synchronized AuthnPolicy getAuthnPolicy() {
        return _authnPolicy;
    }

    public synchronized void setAuthnPolicy(AuthnPolicy authnPolicy) {
        if (authnPolicy == null) {
            throw new IllegalArgumentException("authnPolicy");
        }
        _authnPolicy = authnPolicy;
    }
}
