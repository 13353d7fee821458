/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). A value passed to or from a call.
 */
package com.vmware.vapi.data;

public interface DataValue {
}
