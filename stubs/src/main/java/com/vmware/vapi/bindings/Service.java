/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Marker of a vAPI service binding interface.
 */
package com.vmware.vapi.bindings;

public interface Service {
}
