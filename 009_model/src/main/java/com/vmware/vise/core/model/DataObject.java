package com.vmware.vise.core.model;

/**
 * Base of the boxed values sent to the client: a value that may be unset.
 */
public abstract class DataObject {
   private boolean _isUnset = true;

   /** Whether no value was set. */
   public boolean getIsUnset() {
      return _isUnset;
   }

   public void setIsUnset(boolean isUnset) {
      _isUnset = isUnset;
   }
}
