package com.vmware.vise.core.model;

/**
 * A boxed array value.
 */
public class ArrayDataObject extends DataObject {
   private Object _value;

   public Object getValue() {
      return _value;
   }

   /** Sets the value, which makes it set. */
   public void setValue(Object value) {
      _value = value;
      setIsUnset(false);
   }
}
