/*
 * Bundles the outcome of running property providers and dynamic adapters: result sets keyed by
 * query spec, plus per-invocation execution details for each kind. The constructor stores the map
 * and lists as given, and the getters return those same instances. The holder is therefore only as
 * fixed as the collections passed in.
 */
package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

import java.util.List;
import java.util.Map;

public class PropertyProvidersExecutionResult {

   /**
    * Lookups in this map depend on QuerySpec's equals and hashCode.
    */
   private final Map<QuerySpec, ResultSetInfo> _resultsPerQuerySpec;
   private final List<PropertyProviderExecutionDetails> _propProvidersExecDetails;
   private final List<DataAdapterExecutionDetails> _dynamicAdaptersExecDetails;

   public PropertyProvidersExecutionResult(Map<QuerySpec, ResultSetInfo> resultsPerQuerySpec,
         List<PropertyProviderExecutionDetails> propProvidersExecDetails,
         List<DataAdapterExecutionDetails> dynamicAdaptersExecDetails) {
      _resultsPerQuerySpec = resultsPerQuerySpec;
      _propProvidersExecDetails = propProvidersExecDetails;
      _dynamicAdaptersExecDetails = dynamicAdaptersExecDetails;
   }

   public Map<QuerySpec, ResultSetInfo> getResultsPerQuery() {
      return _resultsPerQuerySpec;
   }

   public List<PropertyProviderExecutionDetails> getPropertyProvidersExecDetails() {
      return _propProvidersExecDetails;
   }

   public List<DataAdapterExecutionDetails> getDynamicAdaptersExecDetails() {
      return _dynamicAdaptersExecDetails;
   }
}
