/*
 * Turns a query spec into a CoreRequest. It checks the required fields, preprocesses the spec, and
 * translates its constraint into named chunks. Chunks whose translation matches nothing are
 * dropped, and one chunk query is built for each remaining chunk, all with the same return clause,
 * result spec and options. The request-level offset and limit then come from the result spec. The
 * aggregated-model lookup and relationship registry are static, so every converter instance shares
 * them, while the resolver, converter and validator are built per instance.
 */
package com.vmware.vise.data.adapters.core;

import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.internal.provider.ext.aggregated.AggregatedModelLookup;
import com.vmware.cis.data.internal.provider.ext.aggregated.DefaultAggregatedModels;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.adapters.core.translator.ConstraintTranslatorDispatcher;
import com.vmware.vise.data.adapters.core.translator.CoreResourceModelResolver;
import com.vmware.vise.data.adapters.core.translator.QuerySpecPreprocessor;
import com.vmware.vise.data.adapters.core.translator.RelationshipRegistry;
import com.vmware.vise.data.adapters.core.translator.RelationshipRegistryLoader;
import com.vmware.vise.data.adapters.core.translator.StaticResourceModelResolver;
import com.vmware.vise.data.adapters.core.translator.TranslationResult;
import com.vmware.vise.data.adapters.core.translator.TranslatorResolver;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a {@link QuerySpec} to a {@link CoreRequest}.
 */
public final class RequestConverter {

   private static final Logger logger = LoggerFactory.getLogger(RequestConverter.class);

   /**
    * Loaded once at class initialisation and passed into every dispatcher built by the
    * constructor.
    */
   private static final AggregatedModelLookup AGGREGATED_MODELS =
         DefaultAggregatedModels.getModelLookup();
   private static final RelationshipRegistry RELATIONSHIP_REGISTRY = RelationshipRegistryLoader
         .createFromResource("/metadata/relationship-infos.xml");

   private final CoreResourceModelResolver _resourceModelResolver;
   private final CorePropertyConverter _propertyConverter;
   private final TranslatorResolver _constraintTranslator;
   private final RequestPropertyValidator _propertyValidator;

   /**
    * The single resource model resolver is handed to the property converter, the dispatcher and
    * each chunk query builder, so all of them resolve models the same way.
    */
   public RequestConverter(QuerySchema schema) {
      assert schema != null;

      _resourceModelResolver = new StaticResourceModelResolver();
      _propertyConverter = new CorePropertyConverter(_resourceModelResolver);
      _propertyValidator = new DefaultRequestPropertyValidator(schema);
      _constraintTranslator = new ConstraintTranslatorDispatcher(_propertyValidator, _propertyConverter,
            _resourceModelResolver, RequestConverter.AGGREGATED_MODELS, RequestConverter.RELATIONSHIP_REGISTRY);
   }

   /**
    * Converts the specified {@code querySpec} to a {@code CoreRequest}. The
    * returned request object can be used to query the data model.
    * <p>
    * Before translating the request, the query spec is preprocessed. The
    * constraint is then translated into one query per non-empty chunk.
    */
   public CoreRequest toCoreRequest(CoreQueryService qs, QuerySpec querySpec) {

      Validate.notNull(querySpec, "querySpec is required.");
      Validate.notNull(querySpec.resourceSpec, "querySpec.resourceSpec is required.");
      Validate.notNull(querySpec.resourceSpec.constraint,
         "querySpec.resourceSpec.constraint is required.");

      // Every later step reads the preprocessed spec, not the caller's querySpec, including the
      // options, return clause and result spec.
      QuerySpec preprocessedQuerySpec = new QuerySpecPreprocessor(
            _resourceModelResolver).prepareQuerySpec(querySpec);

      final Map<String, TranslationResult> chunks = translateConstraint(qs,
            preprocessedQuerySpec.resourceSpec.constraint, preprocessedQuerySpec.options);

      final ResultSpec resultSpec = preprocessedQuerySpec.resultSpec;

      // Properties are restricted to a chunk's domain only when more than one chunk survived; with
      // zero or one chunk the flag is false.
      final boolean shouldRestrictPropertiesToChunkDomain = chunks.size() > 1;

      List<CoreRequest.ChunkQuery> queries = new ArrayList<CoreRequest.ChunkQuery>(chunks.size());
      for (Map.Entry<String, TranslationResult> chunkEntry : chunks.entrySet()) {

         final String chunkName = chunkEntry.getKey();
         final TranslationResult tr = chunkEntry.getValue();

         CoreRequest.ChunkQuery q = new ChunkQueryBuilder(_propertyConverter, _propertyValidator,
               _resourceModelResolver, chunkName, tr, shouldRestrictPropertiesToChunkDomain,
               preprocessedQuerySpec.options)
                     .setReturnClause(preprocessedQuerySpec.resourceSpec.propertySpecs).setResultSpec(resultSpec)
                     .create();
         if (queries != null) {
            queries.add(q);
         }
      }

      // Starts from the result spec's offset. For example, an offset of 20 with a maxResultCount
      // of 10 gives 20 here.
      int offset = toCoreQueryOffset(resultSpec);
      /*
       * With a single chunk whose query already applies the offset, the
       * CoreRequest must not apply the offset a second time.
       */
      boolean doesCoreRequestRequestPaging = !shouldRestrictPropertiesToChunkDomain && queries.size() > 0
            && queries.get(0).getCoreQuery().getOffset() > 0;
      // Continuing the example, a single chunk whose core query offset is 20 makes the request
      // offset 0, while the limit computed below stays 10.
      if (doesCoreRequestRequestPaging) {
         offset = 0;
      }
      int limit = toCoreQueryLimit(resultSpec);

      final CoreRequest coreRequest = new CoreRequest(queries, offset, limit);
      logger.debug("RequestConvert.toCoreRequest query `{}' converted to: {}", preprocessedQuerySpec.name,
            coreRequest);
      return coreRequest;
   }

   /**
    * The dispatcher picks a translator for this particular constraint, and that translator returns
    * a map from chunk name to translation result.
    */
   private Map<String, TranslationResult> translateConstraint(CoreQueryService qs, Constraint constraint,
         Map<String, Object> options) {

      final Map<String, TranslationResult> chunks = _constraintTranslator.getTranslator(constraint)
            .translate(qs, constraint, options);
      final Map<String, TranslationResult> nonEmpty = removeEmptyResults(chunks);
      return nonEmpty;
   }

   /**
    * Keeps every chunk whose outcome is anything other than MatchesNothing, so an empty map means
    * no chunk queries and a request with an empty query list. The copy is a HashMap, so chunk
    * iteration order, and hence query order, follows hashing rather than the translator's map.
    */
   private Map<String, TranslationResult> removeEmptyResults(Map<String, TranslationResult> chunks) {
      Map<String, TranslationResult> retainedChunks = new HashMap<String, TranslationResult>(chunks.size());
      for (Map.Entry<String, TranslationResult> e : chunks.entrySet()) {
         final TranslationResult tr = e.getValue();
         if (tr.getOutcome() != TranslationResult.Outcome.MatchesNothing) {
            retainedChunks.put(e.getKey(), e.getValue());
         }
      }
      return retainedChunks;
   }

   public static int toCoreQueryOffset(ResultSpec rs) {

      int result;

      // A null spec, a null offset or a maxResultCount of exactly 0 yields offset 0; for example,
      // offset 5 with maxResultCount 0 gives 0.
      boolean ignoreOffset = rs == null || rs.offset == null || Integer.valueOf(0).equals(rs.maxResultCount);
      if (ignoreOffset) {
         result = 0;
      } else {
         result = rs.offset;
      }

      // Only a negative supplied offset reaches this throw; zero is accepted.
      if (result < 0) {
         throw new IllegalArgumentException("ResultSpec.offset must be positive.");
      }

      return result;
   }

   /**
    * Returns -1 when there is no usable count. For example, a null spec, a null maxResultCount or
    * -3 all give -1, while 0 passes through as 0.
    */
   public static int toCoreQueryLimit(ResultSpec rs) {

      int result = -1;
      if (rs != null && rs.maxResultCount != null && rs.maxResultCount >= 0) {
         result = rs.maxResultCount;
      }
      return result;
   }

}
