package com.vmware.vise.core.model;

import com.vmware.vise.util.ObjectUtil;

/**
 * The generation number of one source (key), for change tracking.
 */
@data(base="Object")
public class IdentifiableGenerationNumber {
   /** The source. */
   public String key;
   /** Its generation number. */
   public Long value;

   /**
    * Creates the number for the given key.
    */
   public static IdentifiableGenerationNumber newInstance(String key, Long value) {
      IdentifiableGenerationNumber result = new IdentifiableGenerationNumber();
      result.key = key;
      result.value = value;
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof IdentifiableGenerationNumber)) {
         return false;
      }
      IdentifiableGenerationNumber other = (IdentifiableGenerationNumber) obj;
      return ObjectUtil.objectsEqual(key, other.key)
            && ObjectUtil.objectsEqual(value, other.value);
   }

   @Override
   public int hashCode() {
      return 31 * ObjectUtil.getHashCode(key) + ObjectUtil.getHashCode(value);
   }
}
