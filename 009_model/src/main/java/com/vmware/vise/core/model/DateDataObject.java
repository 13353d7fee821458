package com.vmware.vise.core.model;

/**
 * A boxed date value.
 */
public class DateDataObject extends DataObject {
   private java.util.Date _value;

   public java.util.Date getValue() {
      return _value;
   }

   /** Sets the value, which makes it set. */
   public void setValue(java.util.Date value) {
      _value = value;
      setIsUnset(false);
   }
}
