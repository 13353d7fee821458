/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Opens connections to vAPI endpoints: the
 * calls of a connection go to the in-process provider of its address (LocalApiProviders); where
 * none answers, every call ends with a TransportProtocolException naming the endpoint and the
 * operation, as a client does when the endpoint cannot be reached; calls after disconnect() fail
 * likewise.
 */
package com.vmware.vapi.cis.authn;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.LocalApiProviders;
import com.vmware.vapi.protocol.ProtocolConnection;

public class ProtocolFactory {

    public ProtocolConnection getHttpConnection(final String uri, ClientConfiguration clientConfig,
            HttpConfiguration httpConfig) {
        final AtomicBoolean closed = new AtomicBoolean();
        final ApiProvider local = LocalApiProviders.find(URI.create(uri));
        final ApiProvider provider = new ApiProvider() {
            @Override
            public void invoke(String serviceId, String operationId, DataValue input,
                    ExecutionContext ctx, AsyncHandle<MethodResult> asyncHandle) {
                if (local != null && !closed.get()) {
                    local.invoke(serviceId, operationId, input, ctx, asyncHandle);
                    return;
                }
                asyncHandle.setError(new TransportProtocolException(
                        (closed.get() ? "Connection closed: " : "vAPI endpoint not reachable: ")
                        + uri + " (" + serviceId + "." + operationId + ")"));
            }
        };
        return new ProtocolConnection() {
            @Override
            public ApiProvider getApiProvider() {
                return provider;
            }

            @Override
            public void disconnect() {
                closed.set(true);
            }
        };
    }
}
