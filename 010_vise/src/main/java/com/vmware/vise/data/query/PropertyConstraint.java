package com.vmware.vise.data.query;

import java.util.Arrays;
import java.util.Objects;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.util.ObjectUtil;

/**
 * Selects the objects of the target type whose property compares with a value.
 */
@data(base="Object")
public class PropertyConstraint extends Constraint {
   /** The compared property. */
   public String propertyName;
   /** How the property is compared. */
   public Comparator comparator;
   /** The value the property is compared with (in XML: text, &lt;Int&gt;, &lt;Boolean&gt; or &lt;Array&gt;). */
   @XmlJavaTypeAdapter(PropertyConstraintValueAdapter.class)
   public Object comparableValue;

   @Override
   public boolean equals(Object obj) {
      if (!super.equals(obj)) {
         return false;
      }
      PropertyConstraint other = (PropertyConstraint) obj;
      return ObjectUtil.objectsEqual(propertyName, other.propertyName)
            && ObjectUtil.objectsEqual(comparator, other.comparator)
            && Objects.deepEquals(comparableValue, other.comparableValue);
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + ObjectUtil.getHashCode(propertyName);
      result = 31 * result + ObjectUtil.getHashCode(comparator);
      result = 31 * result + Arrays.deepHashCode(new Object[] {comparableValue});
      return result;
   }

   @Override
   public PropertyConstraint clone() throws CloneNotSupportedException {
      return (PropertyConstraint) super.clone();
   }

   @Override
   public String toString() {
      return "PropertyConstraint[targetType=" + targetType + ", " + propertyName + " "
            + comparator + " " + (comparableValue instanceof Object[]
                  ? Arrays.toString((Object[]) comparableValue) : comparableValue) + "]";
   }
}
