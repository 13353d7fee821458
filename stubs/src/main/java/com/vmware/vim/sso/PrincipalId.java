/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). A user or group: name and domain.
 */
package com.vmware.vim.sso;

import java.util.Objects;

public class PrincipalId {

    private final String _name;
    private final String _domain;

    public PrincipalId(String name, String domain) {
        _name = name;
        _domain = domain;
    }

    public String getName() {
        return _name;
    }

    public String getDomain() {
        return _domain;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PrincipalId && Objects.equals(_name, ((PrincipalId) obj)._name)
                && Objects.equals(_domain, ((PrincipalId) obj)._domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_name, _domain);
    }

    @Override
    public String toString() {
        return _domain == null ? _name : _name + "@" + _domain;
    }
}
