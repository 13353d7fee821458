package com.vmware.vise.data.query.impl;

import com.vmware.vise.data.query.QuerySpec;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data adapter results. Includes results per each queryspec and execution
 * details of data adapters involved in result creation. Objects set per
 * QuerySpec for dynamic adapters.
 */
public class DataAdaptersExecutionResult {

   private final Map<QuerySpec, ResultSetInfo>  _resultsPerQuerySpec;
   private final List<DataAdapterExecutionDetails> _adapterExecDetails;

   /** Dynamic adapter only. */
   private final Map<QuerySpec, Set<Object>> _dynamicAdapterObjectsPerQuerySpec;

   DataAdaptersExecutionResult(Map<QuerySpec, ResultSetInfo> resultsPerQuerySpec,
         List<DataAdapterExecutionDetails> adapterExecDetails,
         Map<QuerySpec, Set<Object>> dynamicAdapterObjectsPerQuerySpec) {
      // References are stored as given, without copying.
      _resultsPerQuerySpec = resultsPerQuerySpec;
      _adapterExecDetails = adapterExecDetails;
      _dynamicAdapterObjectsPerQuerySpec = dynamicAdapterObjectsPerQuerySpec;
   }

   DataAdaptersExecutionResult(Map<QuerySpec, ResultSetInfo> resultsPerQuerySpec,
         List<DataAdapterExecutionDetails> adapterExecDetails) {
      // The dynamic objects map stays null for non-dynamic adapters.
      this(resultsPerQuerySpec, adapterExecDetails, null);
   }

   /**
    * Get the execution results as a map keyed by the query spec.
    *
    * @return the map of query spec to result set.
    */
   public Map<QuerySpec, ResultSetInfo>  getResultsPerQuery() {
      return _resultsPerQuerySpec;
   }

   /**
    * Get the data adapter execution details used to populate result objects.
    *
    * @return the execution details. It will be only one entry in case of using
    * default (non-dynamic) adapter.
    */
   public List<DataAdapterExecutionDetails> getAdaptersExecutionDetails() {
      return _adapterExecDetails;
   }

   Map<QuerySpec, Set<Object>> getDynamicAdapterObjectsPerQuerySpec() {
      return _dynamicAdapterObjectsPerQuerySpec;
   }
}
