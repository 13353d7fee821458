/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Decides whether a failed call is made again, and with which settings.
 */
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

public interface RetryPolicy {

    /** Settings of the next attempt, null for no retry. */
    RetrySpec onInvocationError(RuntimeException error, RetryContext context, int attempt);

    /** The call that failed. */
    class RetryContext {
        private final String _serviceId;
        private final String _operationId;
        private final ExecutionContext _executionContext;

        public RetryContext(String serviceId, String operationId, ExecutionContext executionContext) {
            _serviceId = serviceId;
            _operationId = operationId;
            _executionContext = executionContext;
        }

        public String getServiceId() {
            return _serviceId;
        }

        public String getOperationId() {
            return _operationId;
        }

        public ExecutionContext getExecutionContext() {
            return _executionContext;
        }
    }

    /** Settings of the next attempt. */
    class RetrySpec {
        private final InvocationConfig _invocationConfig;

        public RetrySpec(InvocationConfig invocationConfig) {
            _invocationConfig = invocationConfig;
        }

        public InvocationConfig getInvocationConfig() {
            return _invocationConfig;
        }
    }
}
