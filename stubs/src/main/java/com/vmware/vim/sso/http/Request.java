/*
 * Stand-in for the client library of the sign-in (SSO) service (outside code; the token service runs
 * on the platform services controller, which this machine does not run). An HTTP request that is signed with a token.
 */
package com.vmware.vim.sso.http;

public class Request {

    /** HTTP method. */
    public enum Method {
        GET, POST, PUT, DELETE
    }
}
