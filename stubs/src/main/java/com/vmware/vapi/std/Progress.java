/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Progress of a long call: done out of total.
 */
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

public class Progress implements Structure {

    private long _total;
    private long _completed;

    public long getTotal() {
        return _total;
    }

    public void setTotal(long total) {
        _total = total;
    }

    public long getCompleted() {
        return _completed;
    }

    public void setCompleted(long completed) {
        _completed = completed;
    }
}
