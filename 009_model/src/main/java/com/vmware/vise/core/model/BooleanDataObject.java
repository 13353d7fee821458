package com.vmware.vise.core.model;

/**
 * A boxed boolean value.
 */
public class BooleanDataObject extends DataObject {
   private boolean _value;

   public boolean isValue() {
      return _value;
   }

   /** Sets the value, which makes it set. */
   public void setValue(boolean value) {
      _value = value;
      setIsUnset(false);
   }
}
