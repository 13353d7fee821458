/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): a value that may be absent.
 */
package com.vmware.vapi.bindings.type;

public class OptionalType implements Type {
   private final Type _elementType;

   public OptionalType(Type elementType) {
      _elementType = elementType;
   }

   public Type getElementType() {
      return _elementType;
   }
}
