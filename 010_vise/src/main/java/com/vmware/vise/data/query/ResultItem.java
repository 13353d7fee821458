package com.vmware.vise.data.query;

import java.util.Arrays;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * One object of a result and its property values.
 */
@data(base="Object")
public class ResultItem {
   /** The reference of the object. */
   public Object resourceObject;
   /** The fetched property values. */
   public PropertyValue[] properties;
   /** The generation numbers of the sources the item was read from. */
   public IdentifiableGenerationNumber[] currentGenerations;

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof ResultItem)) {
         return false;
      }
      ResultItem other = (ResultItem) obj;
      return ObjectUtil.objectsEqual(resourceObject, other.resourceObject)
            && Arrays.equals(properties, other.properties)
            && Arrays.equals(currentGenerations, other.currentGenerations);
   }

   @Override
   public int hashCode() {
      int result = 17;
      result = 31 * result + ObjectUtil.getHashCode(resourceObject);
      result = 31 * result + Arrays.hashCode(properties);
      result = 31 * result + Arrays.hashCode(currentGenerations);
      return result;
   }

   @Override
   public String toString() {
      return "ResultItem[" + resourceObject + ": " + Arrays.toString(properties) + "]";
   }
}
