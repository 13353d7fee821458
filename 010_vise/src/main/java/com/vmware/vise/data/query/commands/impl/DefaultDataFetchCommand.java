/*
 * Runs a data model fetch against the data service. A RequestProcessor turns the model class,
 * constraint and parameters into a request spec, the data service answers it, and a
 * ResponseProcessor turns the returned result sets into model instances. The entity-array overload
 * first joins the entities into one constraint, then takes the same path.
 */
package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.Conjoiner;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.commands.DataFetchCommand;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.data.query.commands.DataModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultDataFetchCommand implements DataFetchCommand {
   private static final Log _logger =
      LogFactory.getLog(DataFetchCommandFactory.class);

   private final DataService _dataService;

   /**
    * Constructor.
    *
    * @param dataService non-null reference to data service.
    */
   public DefaultDataFetchCommand(DataService dataService) {
      if (dataService == null) {
         throw new IllegalArgumentException("dataService cannot be null");
      }
      _dataService = dataService;
   }


   @Override
   public <T extends DataModel> Collection<T> execute(
      Class<T> dataModelClass, Constraint contraint,
      Map<String, Object> parameters) {

      if (dataModelClass == null) {
         throw new IllegalArgumentException("dataModel must be non-null.");
      }
      // A null constraint is logged and yields an empty set instead of throwing, unlike a null
      // model class.
      if (contraint == null) {
         _logger.error("Constraint can not be null.");
         return Collections.emptySet();
      }
      // The same processor builds the request spec and is then handed to the ResponseProcessor,
      // which maps the result sets back onto the model.
      RequestProcessor<T> requestProcessor =
         new RequestProcessor<T>(dataModelClass, contraint, parameters, null);
      Response response = new Response();
      response = _dataService.getData(requestProcessor.getRequestSpec());
      ResultSet[] resultSets = response.resultSet;
      ResponseProcessor<T> responseProcessor =
         new ResponseProcessor<T>(requestProcessor, resultSets);
      return responseProcessor.getDataModelInstances();
   }

   @Override
   public <T extends DataModel> Collection<T> execute(Class<T> dataModelClass,
      Object[] entities) {
      if (dataModelClass == null) {
         throw new IllegalArgumentException("dataModel must be non-null");
      }

      if (entities == null) {
         _logger.error("Null entities reference passed to runDataRequest");
         return Collections.emptySet();
      }

      // A null or empty array returns an empty set before any constraint is built, so the data
      // service is not called.
      if (entities.length == 0) {
         _logger.warn("Empty entities passed to runDataRequest");
         return Collections.emptySet();
      }

      // The entities are joined with Conjoiner.OR into one constraint, then passed with null
      // parameters to the other overload.
      Constraint constraint =
         QueryUtil.combineIntoSingleConstraint(entities, Conjoiner.OR);

      return execute(dataModelClass, constraint, null);
   }
}
