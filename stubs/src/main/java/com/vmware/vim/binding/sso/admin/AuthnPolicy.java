/*
 * Stand-in for the sign-in server's authentication policy data object (outside code): which ways
 * of signing in are enabled, and the client certificate (smart card) policy.
 */
package com.vmware.vim.binding.sso.admin;

public class AuthnPolicy {

    private boolean _passwordAuthnEnabled;
    private boolean _windowsAuthEnabled;
    private boolean _certAuthEnabled;
    private ClientCertPolicy _clientCertPolicy;

    public boolean isPasswordAuthnEnabled() {
        return _passwordAuthnEnabled;
    }

    public void setPasswordAuthnEnabled(boolean passwordAuthnEnabled) {
        _passwordAuthnEnabled = passwordAuthnEnabled;
    }

    public boolean isWindowsAuthEnabled() {
        return _windowsAuthEnabled;
    }

    public void setWindowsAuthEnabled(boolean windowsAuthEnabled) {
        _windowsAuthEnabled = windowsAuthEnabled;
    }

    public boolean isCertAuthEnabled() {
        return _certAuthEnabled;
    }

    public void setCertAuthEnabled(boolean certAuthEnabled) {
        _certAuthEnabled = certAuthEnabled;
    }

    public ClientCertPolicy getClientCertPolicy() {
        return _clientCertPolicy;
    }

    public void setClientCertPolicy(ClientCertPolicy clientCertPolicy) {
        _clientCertPolicy = clientCertPolicy;
    }
}
