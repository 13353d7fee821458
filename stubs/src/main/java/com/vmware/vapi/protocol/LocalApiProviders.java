/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run): the vAPI endpoints that answer in this
 * process, each found by the address a connection is opened to, in place of the remote ones.
 */
package com.vmware.vapi.protocol;

import java.net.URI;

import com.vmware.cis.authz.InMemoryAuthzService;
import com.vmware.vapi.core.ApiProvider;

public final class LocalApiProviders {

    private static final InMemoryAuthzService AUTHZ = new InMemoryAuthzService();

    private LocalApiProviders() {
    }

    /** The in-process provider of the address (the authorization service's under /authz/), or null. */
    public static ApiProvider find(URI uri) {
        return uri.getPath() != null && uri.getPath().startsWith("/authz/") ? AUTHZ : null;
    }
}
