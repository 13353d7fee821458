/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). Error RequestExpiredException of a token request.
 */
package com.vmware.vim.sso.client.exception;

public class RequestExpiredException extends SsoException {

    private static final long serialVersionUID = 1L;

    public RequestExpiredException(String message) {
        super(message);
    }

    public RequestExpiredException(String message, Throwable cause) {
        super(message, cause);
    }
}
