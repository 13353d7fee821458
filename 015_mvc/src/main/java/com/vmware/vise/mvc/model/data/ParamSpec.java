/*
 * Names a property, a parameter type and a parameter value, and gives them value semantics:
 * equals, hashCode and toString all use exactly these three fields.
 */
package com.vmware.vise.mvc.model.data;

import com.vmware.vise.util.ObjectUtil;

public class ParamSpec implements Cloneable {
   public String propertyName;
   public String parameterType;
   public Object parameter;

   @Override
   public String toString() {
      return "propertyName: " + propertyName + ", parameterType: " + parameterType +
            ", parameter: " + parameter;
   }

   @Override
   public ParamSpec clone() throws CloneNotSupportedException {
      // super.clone already copies the three fields; the copy is shallow, so the parameter object
      // is shared with the original rather than duplicated.
      ParamSpec clone = (ParamSpec) super.clone();
      clone.propertyName = this.propertyName;
      clone.parameterType = this.parameterType;
      clone.parameter = this.parameter;
      return clone;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof ParamSpec)) {
         return false;
      }
      ParamSpec other = (ParamSpec) obj;
      return ObjectUtil.objectsEqual(this.propertyName, other.propertyName) &&
            ObjectUtil.objectsEqual(this.parameterType, other.parameterType) && ObjectUtil.objectsEqual(
                  this.parameter, other.parameter);
   }

   @Override
   public int hashCode() {
      // The 17/31 fold matches equals: two specs equal field by field give the same hash.
      int hash = 17;
      hash = 31 * hash + ObjectUtil.getHashCode(propertyName);
      hash = 31 * hash + ObjectUtil.getHashCode(parameterType);
      hash = 31 * hash + ObjectUtil.getHashCode(parameter);
      return hash;
   }
}
