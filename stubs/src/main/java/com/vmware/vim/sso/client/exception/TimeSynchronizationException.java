/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). Error TimeSynchronizationException of a token request.
 */
package com.vmware.vim.sso.client.exception;

public class TimeSynchronizationException extends SsoException {

    private static final long serialVersionUID = 1L;

    public TimeSynchronizationException(String message) {
        super(message);
    }

    public TimeSynchronizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
