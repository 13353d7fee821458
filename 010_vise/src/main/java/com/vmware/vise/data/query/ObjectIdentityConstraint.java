package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.util.ObjectUtil;

/**
 * Selects one object by its reference.
 */
@data(base="Object")
public class ObjectIdentityConstraint extends Constraint {
   /** The reference of the object. */
   public Object target;

   @Override
   public boolean equals(Object obj) {
      return super.equals(obj)
            && ObjectUtil.objectsEqual(target, ((ObjectIdentityConstraint) obj).target);
   }

   @Override
   public int hashCode() {
      return 31 * super.hashCode() + ObjectUtil.getHashCode(target);
   }

   @Override
   public ObjectIdentityConstraint clone() throws CloneNotSupportedException {
      return (ObjectIdentityConstraint) super.clone();
   }

   @Override
   public String toString() {
      return "ObjectIdentityConstraint[targetType=" + targetType + ", target=" + target + "]";
   }
}
