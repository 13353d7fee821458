package com.vmware.vise.data.query;

import java.util.Map;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.util.ObjectUtil;

/**
 * One query of a request: what to fetch (resourceSpec) and how to shape the result
 * (resultSpec).
 */
@data(base="Object")
public class QuerySpec implements Cloneable {
   /** The name of the query, copied to its ResultSet. */
   public String name;
   /** The objects and properties to fetch. */
   public ResourceSpec resourceSpec;
   /** Paging, ordering and facets of the result. */
   public ResultSpec resultSpec;
   /** Query options, keyed by QueryOption names. */
   public Map<String, Object> options;

   public QuerySpec() {
   }

   /**
    * Shallow copy of the given spec.
    */
   public QuerySpec(QuerySpec other) {
      this.name = other.name;
      this.resourceSpec = other.resourceSpec;
      this.resultSpec = other.resultSpec;
      this.options = other.options;
   }

   @Override
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof QuerySpec)) {
         return false;
      }
      QuerySpec other = (QuerySpec) obj;
      return ObjectUtil.objectsEqual(name, other.name)
            && ObjectUtil.objectsEqual(resourceSpec, other.resourceSpec)
            && ObjectUtil.objectsEqual(resultSpec, other.resultSpec)
            && ObjectUtil.objectsEqual(options, other.options);
   }

   @Override
   public int hashCode() {
      int result = 17;
      result = 31 * result + ObjectUtil.getHashCode(name);
      result = 31 * result + ObjectUtil.getHashCode(resourceSpec);
      result = 31 * result + ObjectUtil.getHashCode(resultSpec);
      result = 31 * result + ObjectUtil.getHashCode(options);
      return result;
   }

   /**
    * Deep copy of the resource spec; the result spec and options are shared.
    */
   @Override
   public QuerySpec clone() throws CloneNotSupportedException {
      QuerySpec cloned = (QuerySpec) super.clone();
      if (resourceSpec != null) {
         cloned.resourceSpec = resourceSpec.clone();
      }
      return cloned;
   }

   @Override
   public String toString() {
      return "QuerySpec[name=" + name + ", resourceSpec=" + resourceSpec
            + ", resultSpec=" + resultSpec + ", options=" + options + "]";
   }
}
