/*
 * Stand-in for the authorization service client library (outside code): the error its calls
 * report.
 */
package com.vmware.cis.authorization.client.exception;

public class AuthorizationClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthorizationClientException(String message) {
        super(message);
    }

    public AuthorizationClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
