/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). The outcome of a call: its output, or the
 * error the provider reported.
 */
package com.vmware.vapi.core;

public class MethodResult {

    private final Object _output;
    private final RuntimeException _error;

    private MethodResult(Object output, RuntimeException error) {
        _output = output;
        _error = error;
    }

    /** The outcome of a call that answered (null for an operation without output). */
    public static MethodResult newResult(Object output) {
        return new MethodResult(output, null);
    }

    public static MethodResult newErrorResult(RuntimeException error) {
        return new MethodResult(null, error);
    }

    public Object getOutput() {
        return _output;
    }

    public RuntimeException getError() {
        return _error;
    }
}
