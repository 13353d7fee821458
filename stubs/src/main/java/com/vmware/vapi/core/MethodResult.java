/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). The outcome of a call: no vAPI endpoint
 * answers here (ProtocolFactory), so it is an error and has no output.
 */
package com.vmware.vapi.core;

public class MethodResult {

    private final RuntimeException _error;

    private MethodResult(RuntimeException error) {
        _error = error;
    }

    public static MethodResult newErrorResult(RuntimeException error) {
        return new MethodResult(error);
    }

    public Object getOutput() {
        return null;
    }

    public RuntimeException getError() {
        return _error;
    }
}
