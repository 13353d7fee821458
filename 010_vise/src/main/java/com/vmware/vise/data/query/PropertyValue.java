package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

import java.util.Arrays;

/**
 * The simplest evaluated property value of an object. Each partial property traversal
 * results to {@link ObjectReference} + {@link PropertyValue} for the remaining unevaluated
 * part of the property (note that at least one Path is specified for a 
 * partial property traversal).
 */
@data(base="Object")
public class PropertyValue extends ResourceItem {
   /**
    * The property value. If it is a partial property traversal then
    * {@link ObjectReference} + {@link PropertyValue} for the remaining unevaluated part of
    * the property must be provided. If the specified propertyName for this value does not exist for
    * given object, then {@code PropertyValue} with {@code value} having following type:
    * {@link UnknownPropertyError} should be used.
    */
   public Object value;
   /** Property name */
   public String propertyName;

   @Override
   public String toString() {
      String valueStr;

      // Arrays are printed by content rather than identity, one level deep. A null value prints as
      // "null".
      if (this.value instanceof Object[]) {
         valueStr = Arrays.toString((Object[]) this.value);
      } else {
         valueStr = String.valueOf(this.value);
      }

      StringBuilder sb = new StringBuilder();

      sb.append(this.propertyName)
         .append('=')
         .append(valueStr);

      return sb.toString();
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }

      if (!(obj instanceof PropertyValue)) {
         return false;
      }

      PropertyValue propertyValue = (PropertyValue) obj;

      // The inherited ResourceItem fields are part of equality.
      return ObjectUtil.objectsEqual(this.value, propertyValue.value) &&
         ObjectUtil.objectsEqual(this.propertyName, propertyValue.propertyName) &&
         super.equals(propertyValue);
   }

   @Override
   public int hashCode() {
      // The hash starts from the inherited hash and then adds value and propertyName, matching the
      // fields compared in equals.
      int result = super.hashCode();

      result = 31 * result + ObjectUtil.getHashCode(this.value);
      result = 31 * result + ObjectUtil.getHashCode(this.propertyName);

      return result;
   }
}
