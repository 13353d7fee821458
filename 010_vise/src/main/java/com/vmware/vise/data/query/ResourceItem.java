package com.vmware.vise.data.query;

import com.vmware.vise.core.model.data;
import com.vmware.vise.util.ObjectUtil;

/**
 * An item that belongs to one object.
 */
@data(base="Object")
public class ResourceItem {
   /** The reference of the object. */
   public Object resourceObject;

   @Override
   public boolean equals(Object obj) {
      return obj == this || (obj instanceof ResourceItem
            && ObjectUtil.objectsEqual(resourceObject, ((ResourceItem) obj).resourceObject));
   }

   @Override
   public int hashCode() {
      return 31 * 17 + ObjectUtil.getHashCode(resourceObject);
   }
}
