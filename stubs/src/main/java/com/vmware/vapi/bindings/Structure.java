/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). A vAPI data structure (the generated binding classes implement it).
 */
package com.vmware.vapi.bindings;

public interface Structure {
}
