/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). Base of the errors of the client.
 */
package com.vmware.vim.sso.client.exception;

public class SsoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SsoException(String message) {
        super(message);
    }

    public SsoException(String message, Throwable cause) {
        super(message, cause);
    }
}
