// Stands in for the management server's client binding (outside code): the protocol binding of a client.
package com.vmware.vim.vmomi.client.common;

import java.net.URI;

/**
 * The server address and session of a client.
 */
public interface ProtocolBinding {
   URI getEndpointUri();

   Session getSession();
}
