/*
 * Stand-in for the CIS data-service query client (com.vmware.cis.data), which is not published:
 * only the members that this project calls.
 */
package com.vmware.cis.data.api;

import java.util.Collections;
import java.util.List;

/**
 * The answer to a {@link Query}: the selected properties and one item per resource found.
 */
public final class ResultSet {
   private final List<String> _properties;
   private final List<ResourceItem> _items;
   private final Integer _totalCount;

   public ResultSet(List<String> properties, List<ResourceItem> items, Integer totalCount) {
      _properties = Collections.unmodifiableList(properties);
      _items = Collections.unmodifiableList(items);
      _totalCount = totalCount;
   }

   public List<String> getProperties() {
      return _properties;
   }

   /**
    * @return the number of resources that match, before offset and limit (the number of items
    *       when the provider does not tell)
    */
   public Integer getTotalCount() {
      return _totalCount != null ? _totalCount : _items.size();
   }

   public List<ResourceItem> getItems() {
      return _items;
   }
}
