package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.internal.util.QueryMarker;
import com.vmware.vise.data.query.DynamicProviderAdapter;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.impl.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link DynamicProviderAdapter} that uses a Data Service Core
 * {@link CoreQueryService} to fulfill data requests. The
 * adapter also takes care of transforming the results from the
 * {@link CoreQueryService}-specific format into those expected by the base
 * {@link DynamicProviderAdapter} interface.
 */
public final class DataServiceRiseModeAdapter implements DynamicProviderAdapter {

   /**
    * Data Services logger
    */
   private static final Logger _logger = LoggerFactory
         .getLogger(DataServiceRiseModeAdapter.class);

   /**
    * (Mostly) threadsafe backend delegate
    */
   private final CoreQueryService _queryService;

   /**
    * (Mostly) threadsafe query executor
    */
   private final ViseQueryExecutor _queryExecutor;

   /**
    * Creates a new {@link DataServiceRiseModeAdapter}.
    *
    * @param queryService underlying QueryService which is responsible to
    *        execute query described in core query format
    * @param schema schema from {@code queryService}
    * @param executorService {@link ExecutorService} used by the query executor
    */
   DataServiceRiseModeAdapter(CoreQueryService queryService,
                              QuerySchema schema,
                              ExecutorService executorService) {
      assert queryService != null;
      assert schema != null;
      assert executorService != null;

      _queryService = queryService;

      // The converter keeps the schema given at construction; later schema changes are not seen by
      // this adapter.
      RequestConverter riseAdapterToCoreHelper
            = new RequestConverter(schema);

      _queryExecutor
            = new ViseQueryExecutor(riseAdapterToCoreHelper, executorService);
   }

   @Override
   public Response getData(RequestSpec request) throws Exception {
      assert request != null;

      QuerySpec[] querySpecs = request.querySpec;
      DynamicProviderResultSet[] sets = new DynamicProviderResultSet[querySpecs.length];

      // Caches results for the duration of this request.
      MemoizingConnection cachingConnection
            = new MemoizingConnection(_queryService);

      long executionStart = System.currentTimeMillis();

      // Queries run one after another on this thread, and sets[i] always holds the result of
      // querySpecs[i].
      for (int i = 0; i < querySpecs.length; i++) {
         sets[i] = executeQuery(cachingConnection, querySpecs[i]);
      }

      if (_logger.isDebugEnabled()) {
         long executionEnd = System.currentTimeMillis();
         long executionMillis = executionEnd - executionStart;
         _logger.debug("Entire request executed in {} ms", executionMillis);

         _logger.debug("Core Data Service (RISE) returned results: \n{}",
                       Utils.renderResultSets(sets));
      }

      Response response = new Response();
      response.resultSet = sets;

      return response;
   }

   /**
    * The query id is set on the current thread and cleared in finally, so a failing query leaves
    * no stale id behind.
    */
   private DynamicProviderResultSet executeQuery(CoreQueryService queryService,
                                                 QuerySpec query) {
      try {
         String viseQueryId = toQueryId(query.name);
         QueryMarker.setQueryId(viseQueryId);

         // Add query tracer
         queryService = createQSWrapperForViseQuery(queryService, viseQueryId);
         return processRiseQuery(queryService, query);
      } finally {
         QueryMarker.clearQueryId();
      }
   }

   private DynamicProviderResultSet processRiseQuery(CoreQueryService queryService,
                                                      QuerySpec querySpec) {
      assert querySpec != null;

      long executionStart = System.currentTimeMillis();

      DynamicProviderResultSet resultSet = _queryExecutor.execute(queryService, querySpec);
      // The query is not redirected to another provider, so no fallback is requested.
      resultSet.allowFallbackRequest = false;

      if (_logger.isDebugEnabled()) {
         long executionEnd = System.currentTimeMillis();
         long executionMillis = executionEnd - executionStart;
         _logger.debug("Single query executed in {} ms", executionMillis);
      }

      return resultSet;
   }

   private CoreQueryService createQSWrapperForViseQuery(CoreQueryService queryService, final String viseQueryId) {

      return new NestedQueryCounter(viseQueryId, queryService);
   }

   /**
    * Wrapper for counting nested queries. All queries sent through core service
    * has auto incremented sub query id.
    */
   private static final class NestedQueryCounter implements CoreQueryService {

      /* Base query id */
      private final String _queryId;

      /* Underlying decorated QueryService */
      private final CoreQueryService _delegate;

      /* Query counter for supplying auto incremented query ids */
      private final AtomicInteger _counter = new AtomicInteger(0);

      public NestedQueryCounter(String queryId, CoreQueryService delegate) {
         _delegate = delegate;
         _queryId = queryId;
      }

      /**
       * For base id "vms", sub-queries are marked "vms:01", "vms:02" and so on. %02d pads only to
       * two digits, so the 100th sub-query becomes "vms:100". Afterwards the marker is reset to
       * the base id, not to any earlier value.
       */
      @Override
      public ResultSet executeQuery(Query query) {
         // auto incremented sub query id based on the parent query
         QueryMarker.setQueryId(_queryId + String.format(":%02d", _counter.incrementAndGet()));
         try {
            return _delegate.executeQuery(query);
         } finally {
            // return id to parent query level
            QueryMarker.setQueryId(_queryId);
         }
      }

      @Override
      public QuerySchema getSchema() {
         return _delegate.getSchema();
      }
   }

   /**
    * A null or empty name becomes "anonymous-query". A whitespace-only name is kept as it is.
    */
   private static String toQueryId(String queryName) {
      if (StringUtils.isEmpty(queryName)) {
         return "anonymous-query";
      }

      return queryName;
   }

}
