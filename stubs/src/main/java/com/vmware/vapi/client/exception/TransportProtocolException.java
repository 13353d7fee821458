/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Thrown when the endpoint cannot be reached or the connection fails.
 */
package com.vmware.vapi.client.exception;

public class TransportProtocolException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TransportProtocolException(String message) {
        super(message);
    }

    public TransportProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
