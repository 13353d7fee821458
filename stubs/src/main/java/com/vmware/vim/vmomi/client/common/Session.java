// Stands in for the management server's client binding (outside code): the session of a client.
package com.vmware.vim.vmomi.client.common;

/**
 * A session with the server; its id is the session cookie, null until the server gave one.
 */
public interface Session {
   String getId();
}
