/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

import java.util.Collections;
import java.util.List;

/**
 * A query: the properties to select, the resource models to select from and an optional
 * condition.
 */
public final class Query {
   private final List<String> _properties;
   private final List<String> _resourceModels;
   private final PropertyPredicate _filter;

   Query(List<String> properties, List<String> resourceModels, PropertyPredicate filter) {
      _properties = Collections.unmodifiableList(properties);
      _resourceModels = Collections.unmodifiableList(resourceModels);
      _filter = filter;
   }

   public List<String> getProperties() {
      return _properties;
   }

   public List<String> getResourceModels() {
      return _resourceModels;
   }

   /**
    * @return the condition, or null when all resources of the models are selected
    */
   public PropertyPredicate getFilter() {
      return _filter;
   }
}
