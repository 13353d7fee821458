/*
 * Stand-in for the vAPI runtime (com.vmware.vapi, outside code that is not published): a list of values of one element type.
 */
package com.vmware.vapi.bindings.type;

public class ListType implements Type {
   private final Type _elementType;

   public ListType(Type elementType) {
      _elementType = elementType;
   }

   public Type getElementType() {
      return _elementType;
   }
}
