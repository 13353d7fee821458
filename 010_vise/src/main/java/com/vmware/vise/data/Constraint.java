package com.vmware.vise.data;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * Base class of the constraints that select the objects of a query.
 */
@data(base="Object")
public class Constraint implements Cloneable {
   /** The type of the objects this constraint selects. */
   public String targetType;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (obj == null || obj.getClass() != getClass()) {
         return false;
      }
      return ObjectUtil.objectsEqual(targetType, ((Constraint) obj).targetType);
   }

   @Override
   public int hashCode() {
      return 31 * 17 + ObjectUtil.getHashCode(targetType);
   }

   @Override
   public Constraint clone() throws CloneNotSupportedException {
      return (Constraint) super.clone();
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "[targetType=" + targetType + "]";
   }
}
