package com.vmware.vise.data;

import java.util.Arrays;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * The objects (constraint) and their properties (property specs) a query asks for.
 */
@data(base="Object")
public class ResourceSpec implements Cloneable {
   /** Selects the objects. */
   public Constraint constraint;
   /** The properties to fetch for the selected objects. */
   public PropertySpec[] propertySpecs;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof ResourceSpec)) {
         return false;
      }
      ResourceSpec other = (ResourceSpec) obj;
      return ObjectUtil.objectsEqual(constraint, other.constraint)
            && Arrays.equals(propertySpecs, other.propertySpecs);
   }

   @Override
   public int hashCode() {
      return 31 * (31 * 17 + ObjectUtil.getHashCode(constraint))
            + Arrays.hashCode(propertySpecs);
   }

   /**
    * Deep copy: the constraint and every property spec are cloned too.
    */
   @Override
   public ResourceSpec clone() throws CloneNotSupportedException {
      ResourceSpec cloned = (ResourceSpec) super.clone();
      if (constraint != null) {
         cloned.constraint = constraint.clone();
      }
      if (propertySpecs != null) {
         cloned.propertySpecs = new PropertySpec[propertySpecs.length];
         for (int i = 0; i < propertySpecs.length; i++) {
            cloned.propertySpecs[i] =
               propertySpecs[i] == null ? null : propertySpecs[i].clone();
         }
      }
      return cloned;
   }

   @Override
   public String toString() {
      return "ResourceSpec[constraint=" + constraint + ", propertySpecs="
            + Arrays.toString(propertySpecs) + "]";
   }
}
