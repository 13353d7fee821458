package com.vmware.vise.data;

import java.util.Arrays;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * Names the properties to fetch for the objects of a given type.
 */
@data(base="Object")
public class PropertySpec implements Cloneable {
   /** The type of the objects whose properties are requested. */
   public String type;
   /** The property names. */
   public String[] propertyNames;
   /** The relation to follow from the object first, if any. */
   public String relation;
   /** Parameters of parameterized properties. */
   public ParameterSpec[] parameters;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (obj == null || obj.getClass() != getClass()) {
         return false;
      }
      PropertySpec other = (PropertySpec) obj;
      return ObjectUtil.objectsEqual(type, other.type)
            && Arrays.equals(propertyNames, other.propertyNames)
            && ObjectUtil.objectsEqual(relation, other.relation)
            && Arrays.equals(parameters, other.parameters);
   }

   @Override
   public int hashCode() {
      int result = 17;
      result = 31 * result + ObjectUtil.getHashCode(type);
      result = 31 * result + Arrays.hashCode(propertyNames);
      result = 31 * result + ObjectUtil.getHashCode(relation);
      result = 31 * result + Arrays.hashCode(parameters);
      return result;
   }

   @Override
   public PropertySpec clone() throws CloneNotSupportedException {
      PropertySpec cloned = (PropertySpec) super.clone();
      if (propertyNames != null) {
         cloned.propertyNames = propertyNames.clone();
      }
      if (parameters != null) {
         cloned.parameters = parameters.clone();
      }
      return cloned;
   }

   @Override
   public String toString() {
      return "PropertySpec[type=" + type + ", propertyNames="
            + Arrays.toString(propertyNames) + ", relation=" + relation
            + ", parameters=" + Arrays.toString(parameters) + "]";
   }
}
