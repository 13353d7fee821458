/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Client settings of a connection; no vAPI
 * endpoint is reached here (ProtocolFactory), so nothing reads them.
 */
package com.vmware.vapi.protocol;

import java.util.concurrent.ExecutorService;

public class ClientConfiguration {

    private ClientConfiguration() {
    }

    public static class Builder {
        public Builder setExecutor(ExecutorService executor) {
            return this;
        }

        public ClientConfiguration getConfig() {
            return new ClientConfiguration();
        }
    }
}
