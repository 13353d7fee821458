package com.vmware.vise.data.query.commands;

import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a data command that provides queries being executed by the
 * data service. Generates the queries, submits them, interprets and places
 * their results into the data model classes.
 */
public final class DataFetchCommandImpl implements DataFetchCommand {

   /** Log */
   private static Log _logger = LogFactory
      .getLog(DataFetchCommandFactory.class);

   /** DataService instance. */
   private final DataService _dataService;

   /**
    * Constructs a new DataFetchCommandImpl instance based on the supplied
    * {@link DataService}.
    * @param dataService -- must not be null.
    */
   DataFetchCommandImpl(DataService dataService) {

      // The command holds no other state, so a null service is rejected here rather than failing
      // at the first request.
      if (dataService == null) {
         throw new IllegalArgumentException("dataService cannot be null");
      }

      _dataService = dataService;
   }

   /** Fetching by constraint is done by the fuller DefaultDataFetchCommand. */
   @Override
   public <T extends DataModel> Collection<T> execute(Class<T> dataModelClass,
         com.vmware.vise.data.Constraint constraint, Map<String, Object> parameters) {
      return new com.vmware.vise.data.query.commands.impl.DefaultDataFetchCommand(_dataService)
            .execute(dataModelClass, constraint, parameters);
   }

   @Override
   public <T extends DataModel>
   Collection<T> execute(Class<T> dataQueryObject, Object[] entities) {
      if (dataQueryObject == null) {
         throw new IllegalArgumentException("DataQueryObject must be non-null");
      }

      if (entities == null) {
         _logger.error("Null entities reference passed to runDataRequest");
         return Collections.emptySet();
      }

      // Null and empty arrays both return an empty, immutable set without reaching the data
      // service.
      if (entities.length == 0) {
         _logger.warn("Empty entities passed to runDataRequest");
         return Collections.emptySet();
      }
      
      DataModelMetaData<T> metaData =
            new DataModelMetaData<T>(dataQueryObject);

      // A HashSet collapses equal entities, so each one is queried once and two equal entries in
      // the array give a single source.
      Collection<Object> entityRefCollection = new
         HashSet<Object>(entities.length);

      for (Object obj : entities) {

         // Null elements are dropped with a warning. If every element is null the set is empty and
         // the data service is still called.
         if (obj == null) {
            _logger.warn("entities array contains null element");
         } else {
            entityRefCollection.add(obj);
         }
      }

      return processDataRequest(metaData, entityRefCollection);
   }

   /**
    * Converts Map of QuerySpecs to an array of them.
    *
    * @param queries
    *            -- Map of QuerySpecs wrapped in QueryContainer instances, keyed
    *            by the names of the QuerySpecs; must be non-null; must not
    *            contain a null key; must not contain a null value reference.
    *
    * @return An array of QuerySpecs each corresponding to a single query
    *         in the Map parameter
    */
   private static QuerySpec[]querySpecsAsArray(
                                     Map<String, QueryContainer>queries) {

      assert(queries != null);

      assert(!queries.containsKey(null));
      assert(!queries.values().contains(null));

      QuerySpec[]retval = new QuerySpec[queries.size()];

      Collection<QueryContainer> values = queries.values();

      Iterator<QueryContainer> iter = values.iterator();

      // The array follows the map's value iteration order, which HashMap does not define. Each
      // QuerySpec carries its own name, and the map keys are those same names, so pairing results
      // with containers does not rely on this order.
      for(int i = 0; i < retval.length; i++) {
         QueryContainer q = iter.next();
         retval[i] = q.getQuerySpec();
      }

      return retval;
   }
   /**
    * Performs a data request based on a
    * class and a collection of instances of it. Requests object properties and,
    * if applicable, relationships.
    *
    * @param metaData
    *           Metadata for a query that is being executed. Must be non-null.
    *
    * @param entityReferences
    *           The collection of entity references that the query is executed
    *           on. Must be non-null and must not contain null references.
    *
    * @return A Collection of instances of the DataModel class described by
    *         the metaData param, generated from the query results.
    */
   private <T extends DataModel>
      Collection<T> processDataRequest(DataModelMetaData<T> metaData,
                                       Collection<Object> entityReferences) {
   
      assert(metaData!= null);   
      assert(entityReferences!= null);     
      assert(!entityReferences.contains(null));

      // Generate queries
      // Map keyed by query names
      Map<String, QueryContainer>queries =
         QueryGenerator.createQuerySpecs(entityReferences, metaData);

      RequestSpec reqSpec = new RequestSpec();
      reqSpec.querySpec = querySpecsAsArray(queries);

      // Run the queries using the data service
      Response response = new Response();
      response = _dataService.getData(reqSpec);

      // Seed the queries with the data from the resultset(s)
      ResultSetUtil.processResultSets(response.resultSet, queries);

      // The previous step seeded the containers in place; the same map is read here to build the
      // DataModel objects.
      return ResultSetUtil.generateQueryObjects(metaData, queries);
   }
}
