/*
 * Answers a DS 2.0 query by translating it into one vISE QuerySpec, running that spec through the
 * vISE DataService, and converting the vISE result back. The resource type is derived from the
 * query once and passed to both the resource spec and the result spec builders. A single property
 * converter is shared by the select, where, order-by and result translators, so property names map
 * the same way in every clause. Checked exceptions from the DataService are rethrown as
 * RuntimeException.
 */
package com.vmware.vise.data.adapters.risetovise;

import com.google.common.collect.ImmutableMap;
import com.vmware.cis.data.api.Query;
import com.vmware.cis.data.api.QuerySchema;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.provider.DataProvider;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.adapters.core.translator.StaticResourceModelResolver;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QueryOption;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;

import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

/**
 * A RISE {@link com.vmware.cis.data.provider.DataProvider DataProvider}
 * implementation based on vISE DataService.
 * */
public final class ViseDsBasedDataProvider implements DataProvider {

   /**
    * Immutable and shared by every query; it turns on strict mode for the vISE-to-RISE translator
    * on each spec sent.
    */
   private static final Map<String, Object> QUERY_OPTIONS = new ImmutableMap.Builder<String, Object>()
           .put(QueryOption.VISE_TO_RISE_TRANSLATOR_STRICT_MODE.name(), true).build();

   private final DataService _viseDataService;
   private final RiseToViseProperty _propertyConverter;
   private final RiseToViseSelectClause _selectClause;
   private final RiseToViseFromClause _fromClause;
   private final RiseToViseWhereClause _whereClause;
   private final RiseToViseOrderByClause _orderByClause;
   private final RiseToViseResult _resultConverter;

   public ViseDsBasedDataProvider(DataService viseDataService, ObjectReferenceService referenceService) {
      Validate.notNull(viseDataService);
      Validate.notNull(referenceService);
      _viseDataService = viseDataService;
      // Created once and handed to four translators so select, where, order-by and result
      // conversion agree on property mapping.
      _propertyConverter = new RiseToViseProperty();
      _selectClause = new RiseToViseSelectClause(_propertyConverter);
      _fromClause = new RiseToViseFromClause(new StaticResourceModelResolver());
      _whereClause = new RiseToViseWhereClause(referenceService, _propertyConverter);
      _orderByClause = new RiseToViseOrderByClause(_propertyConverter);
      _resultConverter = new RiseToViseResult(referenceService, _propertyConverter);
   }

   @Override
   public ResultSet executeQuery(Query query) {
      Validate.notNull(query, "Query is required");
      // The resource type is computed from the FROM clause before the spec is built. The result
      // converter gets the original query, not the translated spec.
      com.vmware.vise.data.query.ResultSet viseResult =
         getData(toViseQuery(query, _fromClause.getResourceType(query)));
      // viseResult is null when the DataService returned no result sets, and is passed on as is.
      return _resultConverter.fromViseResult(viseResult, query);
   }

   @Override
   public QuerySchema getSchema() {
      throw new UnsupportedOperationException("Not implemented");
   }

   private QuerySpec toViseQuery(Query query, String resourceType) {
      assert query != null;
      assert resourceType != null;

      QuerySpec querySpec = new QuerySpec();
      querySpec.resourceSpec = toResourceSpec(query, resourceType);
      querySpec.resultSpec = _orderByClause.toResultSpec(query, resourceType);
      querySpec.options = QUERY_OPTIONS;
      return querySpec;
   }

   private ResourceSpec toResourceSpec(Query query, String resourceType) {
      assert query != null;
      assert resourceType != null;

      // Parameters are split off first. The constraint and the property list are built from the
      // query without them, and the parameters go to the select translator alongside the
      // properties.
      RiseToViseParameters parameters = RiseToViseParameters.forQuery(query, _propertyConverter);
      Query queryWithoutParameters = parameters.getQueryWithoutParameters();

      ResourceSpec resourceSpec = new ResourceSpec();
      resourceSpec.constraint = _whereClause.toConstraint(queryWithoutParameters, resourceType);
      resourceSpec.propertySpecs = _selectClause.toPropertySpecs(queryWithoutParameters.getProperties(),
              resourceType, parameters.getParameters());
      return resourceSpec;
   }

   /**
    * Executes a single vISE query; returns {@code null} if the DataService
    * returned no result sets.
    */
   private com.vmware.vise.data.query.ResultSet getData(QuerySpec querySpec) {
      assert querySpec != null;

      RequestSpec requestSpec = new RequestSpec();
      // Exactly one spec is sent, so the response is expected to hold at most one result set, as
      // asserted below.
      requestSpec.querySpec = new QuerySpec[]{querySpec};

      Response response;
      try {
         response = _viseDataService.getData(requestSpec);
      } catch (Exception e) {
         // RuntimeExceptions pass through unchanged; checked exceptions are wrapped with the
         // original as cause.
         throw toRuntimeException(e);
      }

      // ArrayUtils.isEmpty is true for both a null and a zero-length array.
      if (ArrayUtils.isEmpty(response.resultSet)) {
         return null;
      }

      assert response.resultSet.length == 1;
      return response.resultSet[0];
   }

   private static RuntimeException toRuntimeException(Exception e) {
      if (e instanceof RuntimeException) {
         return (RuntimeException) e;
      }
      return new RuntimeException(e);
   }
}
