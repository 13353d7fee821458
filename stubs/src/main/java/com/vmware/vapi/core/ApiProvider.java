/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Makes vAPI calls.
 */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

public interface ApiProvider {

    void invoke(String serviceId, String operationId, DataValue input, ExecutionContext ctx,
            AsyncHandle<MethodResult> asyncHandle);
}
