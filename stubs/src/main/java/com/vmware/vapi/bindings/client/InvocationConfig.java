/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Settings of one call: its execution context.
 */
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

public class InvocationConfig {

    private final ExecutionContext _executionContext;

    public InvocationConfig(ExecutionContext executionContext) {
        _executionContext = executionContext;
    }

    public ExecutionContext getExecutionContext() {
        return _executionContext;
    }
}
