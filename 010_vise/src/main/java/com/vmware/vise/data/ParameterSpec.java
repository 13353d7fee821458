/*
 * Holds a property name and the parameter used to fetch it, with value equality, matching hashing
 * and a clone.
 */
package com.vmware.vise.data;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * This class specifies the parameters to be used for obtaining
 * specific properties of an object.
 */
@data(base="Object")
public class ParameterSpec implements Cloneable {
   /** Name of the specific property. */
   public String propertyName;
   /** Value of the specific property. */
   public Object parameter;

   @Override
   public String toString() {
      return "propertyName: " + this.propertyName + ", parameter: " + this.parameter;
   }

   @Override
   public ParameterSpec clone() throws CloneNotSupportedException {
      // super.clone already copies both fields, so the reassignments below keep the same
      // references and the clone is shallow: a mutable parameter object is shared by both copies.
      ParameterSpec cloned = (ParameterSpec) super.clone();

      cloned.propertyName = this.propertyName;
      cloned.parameter = this.parameter;

      return cloned;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }

      if (!(obj instanceof ParameterSpec)) {
         return false;
      }

      ParameterSpec pSpec = (ParameterSpec) obj;

      // Both fields must match, and they are compared through ObjectUtil rather than calling
      // equals on either field directly.
      return ObjectUtil.objectsEqual(this.propertyName, pSpec.propertyName) &&
         ObjectUtil.objectsEqual(this.parameter, pSpec.parameter);
   }

   @Override
   public int hashCode() {
      // The hash combines the same two fields that equals compares, so equal specs always give
      // equal hash codes.
      int result = 17;

      result = 31 * result + ObjectUtil.getHashCode(this.propertyName);
      result = 31 * result + ObjectUtil.getHashCode(this.parameter);

      return result;
   }
}
