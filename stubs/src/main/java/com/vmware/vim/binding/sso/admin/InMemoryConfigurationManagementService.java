/*
 * Stand-in for the sign-in server's configuration management object (outside code, a sign-in
 * service that is not rebuilt here). It keeps the authentication policy in memory: at first
 * password sign-in only, smart cards off, no trusted CAs and no OIDs. The tokens of the token
 * service stand-in are not signed, so it gives no signing certificates and no clock skew (0).
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InMemoryConfigurationManagementService implements ConfigurationManagementService {

    private final ManagedObjectReference _ref =
            new ManagedObjectReference("ConfigurationManagementService", "configurationManagementService");

    private AuthnPolicy _authnPolicy;

    public InMemoryConfigurationManagementService() {
        _authnPolicy = new AuthnPolicy();
        _authnPolicy.setPasswordAuthnEnabled(true);
        _authnPolicy.setClientCertPolicy(new ClientCertPolicy());
    }

    @Override
    public ManagedObjectReference _getRef() {
        return _ref;
    }

    @Override
    public synchronized AuthnPolicy getAuthnPolicy() {
        return _authnPolicy;
    }

    @Override
    public synchronized void setAuthnPolicy(AuthnPolicy authnPolicy) {
        if (authnPolicy == null) {
            throw new IllegalArgumentException("authnPolicy");
        }
        _authnPolicy = authnPolicy;
    }

    @Override
    public String[] getTrustedCertificates() {
        return new String[0];
    }

    @Override
    public long getClockTolerance() {
        return 0L;
    }
}
