/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): a structure with a generated binding class.
 */
package com.vmware.vapi.bindings;

public interface StaticStructure extends Structure {
}
