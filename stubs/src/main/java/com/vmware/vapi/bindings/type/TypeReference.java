/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): a type named before it is defined, resolved on use.
 */
package com.vmware.vapi.bindings.type;

public interface TypeReference<T extends Type> extends Type {
   T resolve();
}
