/*
 * Converts a search-layer query result into a DynamicProviderResultSet for the data layer. The
 * public toResultSet first copies the error, match count, sort and paging flags, facets and one
 * ResultItem per match, then compares the queried services with those that answered. Each
 * non-responding endpoint becomes a PeerQueryServiceConnectionError added to the result's
 * composite error. Finally the query name is copied from the request. The conversion must run
 * before the disconnect check, because that check reads and extends the converted result's error.
 */
package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.query.DynamicProviderResultSet;
import com.vmware.vise.data.query.FacetInfo;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.search.Match;
import com.vmware.vise.search.PropertyValue;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.data.adapters.search.PeerQueryServiceConnectionError;
import com.vmware.vise.vim.data.adapters.search.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transforms a {@link QueryResult} into a {@link DynamicProviderResultSet}.
 */
public class QueryResultTransformer {

   private static final Log _logger = LogFactory.getLog(QueryResultTransformer.class);

   public DynamicProviderResultSet toResultSet(QueryResult queryResult) {
      if (queryResult == null) {
         throw new IllegalArgumentException("queryResults cannot be null");
      }

      // Overloaded private conversion of the raw search result set; the request and its query name
      // are handled separately below.
      DynamicProviderResultSet result = toResultSet(queryResult.resultSet);

      // Runs after conversion so that any error copied from the search result is already on the
      // result and new connection errors are merged into it.
      applyDisconnectedServices(result, queryResult);

      result.queryName = queryResult.request.getQueryName();

      return result;
   }

   /**
    * Finds services that were queried but are missing from the included set. For example, queried
    * {A, B, C} and included {A} leaves B and C as faulty.
    */
   private void applyDisconnectedServices(ResultSet result, QueryResult queryResult) {
      Set<String> includedVcGuids = queryResult.resultSet.getIncludedServices();
      if (includedVcGuids == null || includedVcGuids.size() == 0) {
         // With nothing included and an error already present, the method logs and returns without
         // adding per-service errors.
         if (result.error != null) {
            // Error here means there was a comunication error with all of the
            // inventory services so we already have a composite exception of
            // which the disconnected services are a part. No need to do
            // anything here.
            _logger.error("No Inventory Service responded to query "
                  + queryResult.request.getQueryName());
            return;
         }

         /*
          * The query returned no includedServices and no error, so treat the
          * included services as an empty set.
          */
         if (includedVcGuids == null) {
            // With no included services and no error, every queried service ends up counted as
            // faulty below.
            includedVcGuids = Collections.emptySet();
         }
      }

      // Copied into a new list so that removeAll does not change the result set's own
      // queried-services collection.
      List<String> faultyVcGuids = new ArrayList<>(queryResult.resultSet.getQueriedServices());
      faultyVcGuids.removeAll(includedVcGuids);

      if (faultyVcGuids.isEmpty()) {
         // all involved services responded. No further action required.
         return;
      }

      // Errors are built per endpoint returned here, so a faulty GUID with no resolved endpoint
      // appears in the warning log but gets no error entry.
      Set<ServiceEndpointEx> faultyEndpoints =
            Utils.getInventoryServiceEndpoints(faultyVcGuids, false);

      List<String> faultyUrls = getEndpointsUrls(faultyEndpoints);
      _logger.warn("Not all Inventory Services responded to query "
            + queryResult.request.getQueryName()
            + ". Responded: " + includedVcGuids
            + ". Didn't respond: " + faultyVcGuids
            + "  (The URLs of the services that didn't respond are: " + faultyUrls + ")");

      List serviceConnectionErrors = new ArrayList<>();

      for (ServiceEndpointEx faultyEndpoint : faultyEndpoints) {
         PeerQueryServiceConnectionError se = createPeerQueryServiceConnectionError(
               faultyEndpoint);
         serviceConnectionErrors.add(se);
      }

      // Merges the new errors with any existing error instead of replacing it.
      result.error = MixedUtil.addToCompositeException(result.error, serviceConnectionErrors);
   }

   private List<String> getEndpointsUrls(Collection<ServiceEndpointEx> faultyEndpoints) {

      // An empty list keeps the warning message readable when no endpoints were resolved.
      if (faultyEndpoints == null || faultyEndpoints.isEmpty()) {
         return Collections.emptyList();
      }

      List<String> urls = new ArrayList<>(faultyEndpoints.size());
      for (ServiceEndpointEx faultyEndpoint : faultyEndpoints) {
         urls.add(faultyEndpoint.getUrl());
      }

      return urls;
   }

   private PeerQueryServiceConnectionError createPeerQueryServiceConnectionError(
         ServiceEndpointEx faultyEndpoint) {
      String faultyVcGuid = faultyEndpoint.getVcGuid();
      String instanceUuid = faultyEndpoint.instanceUuid;
      String url = faultyEndpoint.url;
      // The service name is looked up from the VC GUID; the instance UUID and URL come straight
      // from the endpoint.
      return new PeerQueryServiceConnectionError(
            faultyVcGuid,
            VcServiceUtil.getServiceName(faultyVcGuid), instanceUuid, url);
   }

   /**
    * Converts a {@link com.vmware.vise.search.ResultSet} into a
    * {@link DynamicProviderResultSet}.
    */
   private DynamicProviderResultSet toResultSet(com.vmware.vise.search.ResultSet vCenterResultSet) {
      DynamicProviderResultSet resultSet = new DynamicProviderResultSet();
      ResultItem resultItem;
      List<Match> matches;
      List<PropertyValue> matchProperties;

      resultSet.error = vCenterResultSet.getError();
      matches = vCenterResultSet.getMatches();
      resultSet.totalMatchedObjectCount = vCenterResultSet.getMatchCount();
      resultSet.sorted = vCenterResultSet.getSorted();
      resultSet.paged = vCenterResultSet.getPaged();

      // Calling size() here requires getMatches to return a non-null list.
      List<ResultItem> resultItems = new ArrayList<>(matches.size());

      for (Match match : matches) {
         resultItem = new ResultItem();
         // Each match yields one item holding its object reference, a copy of its generation
         // numbers in an array of the same length, and its converted properties.
         resultItem.resourceObject = match.getObjectReference();
         List<IdentifiableGenerationNumber> generations = match.getGenerations();
         resultItem.currentGenerations = new IdentifiableGenerationNumber[generations.size()];
         generations.toArray(resultItem.currentGenerations);
         matchProperties = match.getProperties();
         processMatchedProperties(resultItem, matchProperties);
         resultItems.add(resultItem);
      }

      resultSet.items = resultItems.toArray(new ResultItem[] {});

      // Facets are copied as an array, so getFacetInfos must return a non-null collection.
      resultSet.facets = vCenterResultSet.getFacetInfos().toArray(new FacetInfo[] {});

      return resultSet;
   }

   private void processMatchedProperties(ResultItem resultItem,
         List<PropertyValue> props) {
      List<com.vmware.vise.data.query.PropertyValue> matchProperties;
      com.vmware.vise.data.query.PropertyValue propertyValue;
      matchProperties = new ArrayList<>();

      // Each search property maps its provider to resourceObject and its XQuery name to
      // propertyName; an empty list yields an empty array, not null.
      for (PropertyValue prop : props) {
         propertyValue = new com.vmware.vise.data.query.PropertyValue();
         propertyValue.resourceObject = prop.getProvider();
         propertyValue.propertyName = prop.getXqueryName();
         propertyValue.value = prop.getValue();
         matchProperties.add(propertyValue);
      }

      resultItem.properties = matchProperties
            .toArray(new com.vmware.vise.data.query.PropertyValue[] {});
   }
}
