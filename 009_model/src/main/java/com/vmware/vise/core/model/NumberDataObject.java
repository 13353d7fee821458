package com.vmware.vise.core.model;

/**
 * A boxed number value.
 */
public class NumberDataObject extends DataObject {
   private Number _value;

   public Number getValue() {
      return _value;
   }

   /** Sets the value, which makes it set. */
   public void setValue(Number value) {
      _value = value;
      setIsUnset(false);
   }
}
