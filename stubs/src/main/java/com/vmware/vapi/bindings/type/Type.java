/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): the type of a value in a binding.
 */
package com.vmware.vapi.bindings.type;

public interface Type {
}
