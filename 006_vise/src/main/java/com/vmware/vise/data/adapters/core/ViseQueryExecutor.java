package com.vmware.vise.data.adapters.core;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.FacetSpec;
import com.vmware.vise.data.query.FacetValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.search.model.ModelUtils;
import com.vmware.vise.util.concurrent.ExecutorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logic for executing CORE queries by this adapter.
 */
public final class ViseQueryExecutor {

   private static final Logger _logger = LoggerFactory.getLogger(ViseQueryExecutor.class);

   private final RequestConverter _requestConverter;
   private final ResponseConverter _responseConverter;
   private final ExecutorService _executorService;

   private final RelatedObjectPropertyValues _relatedObjectPropertyValues;
   private final RelatedObjectOrderingValues _relatedObjectOrderingValues;


   public ViseQueryExecutor(RequestConverter requestConverter, ExecutorService executorService) {
      assert requestConverter != null;
      assert executorService != null;

      _requestConverter = requestConverter;
      _responseConverter = new ResponseConverter();
      _executorService = executorService;
      // These helpers get this executor so they can run their own follow-up queries through it.
      _relatedObjectPropertyValues = new RelatedObjectPropertyValues(this);
      _relatedObjectOrderingValues = new RelatedObjectOrderingValues(this);
   }

   public DynamicProviderResultSet execute(CoreQueryService queryService, QuerySpec referenceQuery) {
      String requestId = referenceQuery.name;

      try {
         CoreRequest coreRequest = _requestConverter.toCoreRequest(queryService, referenceQuery);

         // step 1: execute core queries and get results
         ChunkedResult chunkedResult = executeChunkQueries(queryService, coreRequest);
         List<ResultSet> resultSets = chunkedResult.resultSets;

         // step 2: convert to core result from Vise request and main core results
         List<CoreResponse.ResultChunk> resultChunks = new ArrayList<>(coreRequest.getChunkQueries().size());
         List<CurrentObjectPropertyFacets.ResutlSetFacetSpec> propertyFacetSpecs = new ArrayList<>(coreRequest.getChunkQueries().size());
         // resultSets is indexed like chunkQueries, including empty results for failed chunks.
         // When there are no chunk queries, it is an empty list and the loop does nothing.
         for (int i = 0; i < resultSets.size(); i++) {
            CoreRequest.ChunkQuery chunkQuery = coreRequest.getChunkQueries().get(i);
            ResultSet resultSet = resultSets.get(i);

            // add values for Related ObjectType properties i.e. related by connecting to new query and executing it against CORE
            Multimap relatedProperties = _relatedObjectPropertyValues.gatherRelatedPropertyValues(queryService, resultSet, chunkQuery.getRelatedPropertyInfosByCoreRelation());

            // converted to core result
            CoreResponse.ResultChunk resultChunk = new CoreResponse.ResultChunk(resultSet, chunkQuery.getReturnByCoreNameMapping(), relatedProperties, chunkQuery.getChunkOrdering(), chunkQuery.getSortClauseProjection());
            // add the related Ordering prop values to Object@Ordering map index
            resultChunk = _relatedObjectOrderingValues.tryToEnrichWithRelatedOrderingInfos(queryService, resultChunk, chunkQuery.getRelatedOrderingInfosByCoreRelation());

            resultChunks.add(resultChunk);
            propertyFacetSpecs.add(new CurrentObjectPropertyFacets.ResutlSetFacetSpec(resultSet, chunkQuery.getFacetByCoreNameMapping()));
         }

         CoreResponse coreResponse = new CoreResponse(resultChunks, coreRequest.getOffset(), coreRequest.getLimit());
         List<FacetInfo> facetInfos = this.getFacetInfos(queryService, referenceQuery, resultSets, propertyFacetSpecs);

         // convert to Vise respone
         return _responseConverter.toViseResponse(requestId, coreResponse, facetInfos, chunkedResult.error);

      } catch (RuntimeException ex) {
         // Any RuntimeException in conversion or execution, including the aggregated query error,
         // becomes an error response instead of propagating.
         return _responseConverter.toViseResponse(requestId, ex);
      }
   }

   /**
    * Executes the core queries.
    * <p>
    * We try to make it realible in a sense that one failing CORE query should not take other CORE queries result.
    * We achieve that by remembering if any of core queries has failed and aggregate the occured exceptions
    * into single exception.  In additon to that we give the results to the successfull core queries.
    * Considering that even the fact one of the CORE queries has failed might be a sign of more serious problem
    * we propagate the aggregated exception into DataService as well (even though we also give it the successfull core query result sets).
    *
    * @throws RuntimeException either one of the exceptions if there is only ohne error or if there are more
    * than one errors aggregated exception of them
    *
    * @see CoreQueryService
    *
    * @param queryService contains the DataProvider capabilities including CORE.
    * @param coreRequest the request whose Chunk queries get executed.
    * @return the CORE {@link ResultSet}s belonging to the Chunked queries in the coreRequest.
    */
   private ChunkedResult executeChunkQueries(final CoreQueryService queryService, CoreRequest coreRequest) {
      if (coreRequest.getChunkQueries().isEmpty()) {
         return ChunkedResult.empty;
      }

      final List<CoreRequest.ChunkQuery> chunkQueries = coreRequest.getChunkQueries();
      final ResultSet[] chunkResults = new ResultSet[chunkQueries.size()];

      // Chunks are grouped by target service: each group runs as one task, and the groups run in
      // parallel. Within a group, queries run one after another, so a failure stops the remaining
      // queries of that group only.
      Collection<List<ChunkQueryPos>> chunkPerTargetService = splitChunksByTargetService(chunkQueries);
      List<Callable<Void>> tasks = new ArrayList<>(chunkPerTargetService.size());
      for (final List<ChunkQueryPos> group : chunkPerTargetService) {
         tasks.add(new Callable<Void>() {
            @Override public Void call() throws Exception {
               for (ChunkQueryPos chunkIndex : group) {
                  Query query = chunkIndex.chunkQuery.getCoreQuery();
                  try {
                     // Each chunk writes only its own slot, the index it had in chunkQueries, so
                     // tasks never share a slot and results stay aligned with chunkQueries.
                     chunkResults[chunkIndex.position] = queryService.executeQuery(query);
                  } catch (Exception ex) {
                     // The exception is logged with the query and then rethrown, so the task
                     // result records it and it is included in the aggregated error.
                     _logger.error("Execution of ChunkQuery has failed: {} {}\n{}", ex.getClass(), ex.getMessage(), query, ex);
                     throw ex;
                  }
               }
               return null;
            }
         });
      }

      List<ExecutorUtil.TaskResult> taskResults;
      try {
         // A time limit of -1 means no limit, so the TimeoutException below should not occur; the
         // call blocks until every group task has finished or failed.
         taskResults = ExecutorUtil.executeTasks(tasks, _executorService, -1L, TimeUnit.MILLISECONDS, true, true, true);
      } catch (InterruptedException ex) {
         // Restore the interrupt flag before wrapping, so callers further up can still see the
         // interruption.
         Thread.currentThread().interrupt();
         throw new RuntimeException("The query execution was interrupted.", ex);
      } catch (TimeoutException ex) {
         throw new IllegalStateException("Internal error/bug: timed out when no time limit was specified.", ex);
      }

      // potential improvement: tasks could be turned into method objects and
      // the failed ones can be retried before anything is thrown
      List<Throwable> errors = new ArrayList<>();
      for (ExecutorUtil.TaskResult taskResult : taskResults) {
         if (taskResult.getException() != null) {
            errors.add(taskResult.getException());
         }
      }

      RuntimeException error = null;
      if (!errors.isEmpty()) {
         // some of the queries has failed, so instead of
         // - throwing that failure early and abandon others
         // - invalidating the others with the fail
         // lets aggregate the failures
         boolean gotResults = false; // gotResults from a successful query
         error = toAggregatedError(errors);
         for (int i = 0; i < chunkResults.length; i++) {
            // A slot is null when its query failed, or when it was skipped because an earlier
            // query in the same group failed. An empty result keeps the list the same length as
            // chunkQueries.
            if (chunkResults[i] == null) {
               // this is produced by a query that failed
               chunkResults[i] = ResultSet.EMPTY_RESULT;
            } else {
               gotResults = true;
            }
         }
         // With no successful result, the error is thrown and execute() turns it into an error
         // response. With at least one success, it is returned with the partial results instead.
         if (!gotResults) {
            // if all of the queries has failed there is nothing to return
            // even with the error
            throw error;
         }
      }

      // in case of aggregated error we give not only the error, but also all the successfull queries rssult.
      return new ChunkedResult(Arrays.asList(chunkResults), error);
   }

   /**
    * Retrieves related Property facet information {@link FacetInfo}s and for the main {@link ResultSet} retrieved
    * initially.
    *
    * @param queryService something capble of accessing the Core data. See {@link CoreQueryService}
    * @param referenceQuery the initial {@link QuerySpec}
    * @param resultSets the main {@link ResultSet}
    * @param propertyFacetSpecs the details for the Property Facets which are discriminated from the initial {@link QuerySpec}
    * and needs to be executed against the core data {@link ResultSet}.
    *
    * @return the Facet information containing also the possible {@link FacetValue}s. Mostly used for
    * Facet based query refinement for subsequent search queries.
    */
   private List<FacetInfo> getFacetInfos(CoreQueryService queryService, QuerySpec referenceQuery,
         List<ResultSet> resultSets,
         List<CurrentObjectPropertyFacets.ResutlSetFacetSpec> propertyFacetSpecs) {

      // gather facets for the current object properties
      CurrentObjectPropertyFacets currentObjectFacetsHandler = new CurrentObjectPropertyFacets();
      List<FacetInfo> currentObjectFacetInfos = currentObjectFacetsHandler.get(propertyFacetSpecs);

      // add facets for related properties
      RelatedObjectPropertyFacets relatedObjectFacetsHandler = new RelatedObjectPropertyFacets(this);
      List<FacetInfo> relatedObjectFacetInfos = relatedObjectFacetsHandler.get(queryService, resultSets,
            referenceQuery.resultSpec);

      // bring facets order in corresponding order to facet specs
      return reorderFacetInfoPerResultSpec(referenceQuery.resultSpec,
            Iterables.concat(currentObjectFacetInfos, relatedObjectFacetInfos));
   }

   private List<FacetInfo> reorderFacetInfoPerResultSpec(ResultSpec resultSpec, Iterable<FacetInfo> facetInfos) {

      // Facet infos are only returned for requested facet specs; with none requested, any computed
      // infos are dropped.
      if (resultSpec == null || ArrayUtils.isEmpty(resultSpec.facets)) {
         return Collections.emptyList();
      }

      List<FacetInfo> orderedFacetInfos = new ArrayList<>();
      // iterate through the Facet Specs generated previously and group the FacetInfo properly
      for (FacetSpec facetSpec : resultSpec.facets) {

         // The output has exactly one entry per FacetSpec, in spec order, whether or not a
         // matching info was computed.
         FacetInfo facetInfo = this.findInfoForPropertySpec(facetInfos, facetSpec.propSpec);
         orderedFacetInfos.add(facetInfo);
      }

      return orderedFacetInfos;
   }

   private FacetInfo findInfoForPropertySpec(Iterable<FacetInfo> facetInfos, PropertySpec propSpec) {

      // not sure if some facets can be null for a FacetInfos but
      // generate empty facet values just to get aligned to what is expected by any existing client
      for (FacetInfo facetInfo : facetInfos) {
         // The first info with an equal propSpec wins, searching current-object facets before
         // related-object facets.
         if (facetInfo.propSpec.equals(propSpec)) {
            return facetInfo;
         }
      }

      // No computed facet matched, so return an entry with zero values instead of leaving a gap.
      FacetInfo facetInfo = new FacetInfo();
      facetInfo.propSpec = propSpec;
      facetInfo.facetValues = new FacetValue[0];
      return facetInfo;
   }

   private Collection<List<ChunkQueryPos>> splitChunksByTargetService(List<CoreRequest.ChunkQuery> chunkQueries) {

      ArrayListMultimap<Integer, ChunkQueryPos> chunkPerTargetService = ArrayListMultimap.create();
      for (int i = 0; i < chunkQueries.size(); i++) {
         CoreRequest.ChunkQuery chunkQuery = chunkQueries.get(i);
         Collection<String> resourceModels = chunkQuery.getCoreQuery().getResourceModels();
         int serviceSortOrder;
         // Any resource model containing the substring "inventoryservice:" places the whole chunk
         // under key 0, whatever its other models are.
         if (containsTaggingModel(resourceModels)) {
            // force the TaggingProvider (which accesses the internal InventoryProvider before the usual InventoryProvider
            serviceSortOrder = 0;
         } else {
            if (ModelUtils.hasVmodl2Name(resourceModels)) {
               // vmodl2 before vmodl1
               serviceSortOrder = 1;
            } else {
               serviceSortOrder = 2;
            }
         }

         chunkPerTargetService.put(serviceSortOrder, new ChunkQueryPos(i, chunkQuery));
      }
      // Each key (0, 1, 2) yields one list, keeping the chunks' original relative order; each list
      // becomes one task.
      return Multimaps.asMap(chunkPerTargetService).values();
   }

   private boolean containsTaggingModel(Collection<String> resourceModels) {
      for (String resourceModel : resourceModels) {
         if (resourceModel.contains("inventoryservice:")) {
            return true;
         }
      }
      return false;
   }

   private static final class ChunkQueryPos {

      final int position;
      final CoreRequest.ChunkQuery chunkQuery;

      ChunkQueryPos(int position, CoreRequest.ChunkQuery chunkQuery) {
         this.position = position;
         this.chunkQuery = chunkQuery;
      }
   }

   /**
    * Holder for the {@link ResultSet}s and some possible error during the execution
    */
   private static final class ChunkedResult {

      final List<ResultSet> resultSets;
      final Exception error;

      /**
       * Shared instance for requests without chunk queries; its list is immutable.
       */
      static final ChunkedResult empty = new ChunkedResult(Collections.<ResultSet> emptyList(), null);

      ChunkedResult(List<ResultSet> resultSets, Exception error) {
         this.resultSets = resultSets;
         this.error = error;
      }
   }

   private static RuntimeException toAggregatedError(List<Throwable> failures) {
      assert !failures.isEmpty();
      // A single failure is returned as-is, or wrapped if it is checked, so its type and stack are
      // kept.
      if (failures.size() == 1) {
         return toRuntimeException(failures.iterator().next());
      } else {
         StringBuilder messageBuilder = new StringBuilder("There were errors during query exectuion");
         for (Throwable failure : failures) {
            messageBuilder.append("\n\t").append(failure.getMessage());
         }

         // With several failures, the message lists each one, and the originals are attached as
         // suppressed exceptions for their stack traces.
         RuntimeException aggregated = new RuntimeException(messageBuilder.toString());
         for (Throwable failure : failures) {
            aggregated.addSuppressed(failure);
         }
         return aggregated;
      }
   }

   private static RuntimeException toRuntimeException(Throwable failure) {
      if (failure instanceof RuntimeException) {
         return (RuntimeException) failure;
      } else {
         // Checked throwables are wrapped with the original as the cause and its message reused.
         return new RuntimeException(failure.getMessage(), failure);
      }
   }
}
