/*
 * Stand-in for the platform services common library (outside code): an HTTP request to be signed with a token: method, URL and body.
 */
package com.vmware.cis.services.common.sso;

import java.net.URL;

import com.vmware.vim.sso.http.Request;

public class SsoOverRestRequest {

    private final Request.Method _method;
    private final URL _url;
    private final byte[] _body;

    public SsoOverRestRequest(Request.Method method, URL url, byte[] body) {
        _method = method;
        _url = url;
        _body = body == null ? new byte[0] : body.clone();
    }

    public Request.Method getMethod() {
        return _method;
    }

    public URL getUrl() {
        return _url;
    }

    public byte[] getBody() {
        return _body.clone();
    }
}
