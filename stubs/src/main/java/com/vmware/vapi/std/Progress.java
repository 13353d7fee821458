/*
 * Stand-in for the vAPI client runtime (outside code; the real one talks JSON-RPC over HTTP to the
 * platform services, which this machine does not run). Progress of a long call; the
 * project only takes it in a callback and reads none of it.
 */
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

public class Progress implements Structure {
}
