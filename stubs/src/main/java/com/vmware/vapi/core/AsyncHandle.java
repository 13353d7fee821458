/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Receives the progress and outcome of a call.
 */
package com.vmware.vapi.core;

import com.vmware.vapi.data.DataValue;

public abstract class AsyncHandle<T> {

    public abstract void updateProgress(DataValue progress);

    public abstract void setResult(T result);

    public abstract void setError(RuntimeException error);
}
