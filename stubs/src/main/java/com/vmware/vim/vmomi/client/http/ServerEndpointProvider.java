// Stands in for the management server's client binding (outside code): where a client's server is.
package com.vmware.vim.vmomi.client.http;

import java.net.URI;

/**
 * Gives the address of the server, for a client made without one.
 */
public interface ServerEndpointProvider {
   URI getServerEndpoint();
}
