/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Client settings of a connection.
 */
package com.vmware.vapi.protocol;

import java.util.concurrent.ExecutorService;

public class ClientConfiguration {

    private final ExecutorService _executor;

    private ClientConfiguration(ExecutorService executor) {
        _executor = executor;
    }

    public ExecutorService getExecutor() {
        return _executor;
    }

    public static class Builder {
        private ExecutorService _executor;

        public Builder setExecutor(ExecutorService executor) {
            _executor = executor;
            return this;
        }

        public ClientConfiguration getConfig() {
            return new ClientConfiguration(_executor);
        }
    }
}
