package com.vmware.vise.data.common;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * A value and its (display) name.
 */
@data(base="Object")
public class NameValuePair {
   /** The name. */
   public String name;
   /** The value. */
   public Object value;

   public NameValuePair() {
   }

   public NameValuePair(String name, Object value) {
      this.name = name;
      this.value = value;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof NameValuePair)) {
         return false;
      }
      NameValuePair other = (NameValuePair) obj;
      return ObjectUtil.objectsEqual(name, other.name)
            && ObjectUtil.objectsEqual(value, other.value);
   }

   @Override
   public int hashCode() {
      return 31 * ObjectUtil.getHashCode(name) + ObjectUtil.getHashCode(value);
   }

   @Override
   public String toString() {
      return name + "=" + value;
   }
}
