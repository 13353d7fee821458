/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Security context of a call authenticated by a SAML token; its properties are
 * "samlToken" and "privateKey".
 */
package com.vmware.vapi.cis.authn;

import java.security.PrivateKey;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.client.SamlToken;

public class SamlTokenSecurityContext implements ExecutionContext.SecurityContext {

    private final SamlToken _token;
    private final PrivateKey _privateKey;

    public SamlTokenSecurityContext(SamlToken token, PrivateKey privateKey) {
        _token = token;
        _privateKey = privateKey;
    }

    @Override
    public Object getProperty(String key) {
        if ("samlToken".equals(key)) {
            return _token;
        }
        if ("privateKey".equals(key)) {
            return _privateKey;
        }
        return null;
    }
}
