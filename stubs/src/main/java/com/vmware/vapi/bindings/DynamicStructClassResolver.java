/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): picks the binding class of a structure value read
 * without a static type.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.data.StructValue;

public interface DynamicStructClassResolver {
   Class<? extends StaticStructure> resolveTargetClass(StructValue structValue);
}
