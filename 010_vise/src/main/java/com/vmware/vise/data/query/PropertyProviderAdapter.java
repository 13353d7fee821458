package com.vmware.vise.data.query;

/**
 * Serves properties of objects that data adapters found.
 */
public interface PropertyProviderAdapter {
   /**
    * Returns the requested properties of the given objects.
    */
   ResultSet getProperties(PropertyRequestSpec propertyRequest);
}
