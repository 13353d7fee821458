package com.vmware.vise.util;

/**
 * An object that can make a deep copy of itself.
 */
public interface CustomCloneable {

   /**
    * @return a copy of this object that shares no mutable state with it
    */
   Object getDeepCopy();
}
