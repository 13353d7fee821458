/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Receives the outcome of an asynchronous vAPI call.
 */
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.std.Progress;

public abstract class AsyncCallback<T> {

    public abstract void onProgress(Progress progress);

    public abstract void onResult(T result);

    public abstract void onError(RuntimeException error);
}
