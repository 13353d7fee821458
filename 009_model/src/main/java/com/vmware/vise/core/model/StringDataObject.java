package com.vmware.vise.core.model;

/**
 * A boxed string value.
 */
public class StringDataObject extends DataObject {
   private String _value;

   public String getValue() {
      return _value;
   }

   /** Sets the value, which makes it set. */
   public void setValue(String value) {
      _value = value;
      setIsUnset(false);
   }
}
