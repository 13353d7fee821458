package com.vmware.vise.search;

import com.vmware.vise.search.metadata.PropertyDescriptor;

/**
 * The value of one property of a search match.
 */
public interface PropertyValue {
   /**
    * @return the name of the property in the query
    */
   String getXqueryName();

   /**
    * @return the object the property belongs to
    */
   Object getProvider();

   PropertyDescriptor getDescriptor();

   Object getValue();

   /**
    * @return the generation number of the object at the time of the query
    */
   long getGeneration();

   /**
    * @return the resource model of the object the property belongs to
    */
   String getProviderModel();
}
