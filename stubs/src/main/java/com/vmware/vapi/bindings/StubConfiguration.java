/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Settings of the stubs that a StubFactory makes.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ExecutionContext;

public class StubConfiguration {

    private ExecutionContext.SecurityContext _securityContext;
    private RetryPolicy _retryPolicy;

    public void setSecurityContext(ExecutionContext.SecurityContext securityContext) {
        _securityContext = securityContext;
    }

    public ExecutionContext.SecurityContext getSecurityContext() {
        return _securityContext;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        _retryPolicy = retryPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return _retryPolicy;
    }
}
