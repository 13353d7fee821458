/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Builds the security contexts of calls: SAML token (with the holder-of-key private key)
 * or session id.
 */
package com.vmware.vapi.cis.authn;

import java.security.PrivateKey;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vim.sso.client.SamlToken;

public final class SecurityContextFactory {

    private SecurityContextFactory() {
    }

    public static ExecutionContext.SecurityContext createSamlSecurityContext(SamlToken token,
            PrivateKey privateKey) {
        return new SamlTokenSecurityContext(token, privateKey);
    }

    public static ExecutionContext.SecurityContext createSessionSecurityContext(char[] sessionId) {
        return new SessionSecurityContext(sessionId);
    }
}
