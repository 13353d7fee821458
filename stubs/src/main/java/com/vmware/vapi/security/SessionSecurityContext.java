/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Security context of a call authenticated by a session id; its property is "sessionId".
 */
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

public class SessionSecurityContext implements ExecutionContext.SecurityContext {

    private final char[] _sessionId;

    public SessionSecurityContext(char[] sessionId) {
        _sessionId = sessionId;
    }

    public char[] getSessionId() {
        return _sessionId;
    }

    @Override
    public Object getProperty(String key) {
        return "sessionId".equals(key) ? _sessionId : null;
    }
}
