package com.vmware.vise.data.query.profiling;

import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.impl.DataAdapterExecutionDetails;
import com.vmware.vise.data.query.impl.DataAdaptersExecutionResult;
import com.vmware.vise.data.query.impl.PropertyProviderExecutionDetails;
import com.vmware.vise.data.query.impl.PropertyProvidersExecutionResult;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.Config;

import java.util.Arrays;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for the profiling of the DataService's query execution
 */
public class ProfilingUtil {
   private static final Logger _logger = 
         LoggerFactory.getLogger(ProfilingUtil.class);

   /**
    * Logs slow batch execution, slow queries serviced by DataAdapters, and
    * execution statistics about a batch of query specs.
    *
    * @param querySpecs An array of QuerySpecs.
    * @param batchElapsedTime The time to execute the batch in milliseconds.
    * @param dataAdaptersResult The result of the dataAdapters execution.
    * @param propertyProvidersResult The result of the propertyProviders
    * execution.
    * @param dynamicAdaptersResult The result of the dynamic dataAdapters
    * execution.
    */
   public static void logSlowExecutions(QuerySpec[] querySpecs,
         final long batchElapsedTime,
         final DataAdaptersExecutionResult dataAdaptersResult,
         final PropertyProvidersExecutionResult propertyProvidersResult,
         final PropertyProvidersExecutionResult dynamicAdaptersResult) {
      // Returning early skips building the adapter messages and rendering every query spec when
      // nothing would be written anyway.
      if (!_logger.isWarnEnabled()) {
         return;
      }

      StringBuilder warnMsg = new StringBuilder();

      //Check for slow queries by DataProviders
      warnMsg.append(logDataProviderDetails(dataAdaptersResult));

      //Check for slow queries by PropertyProviders
      warnMsg.append(logPropertyProviderDetails(propertyProvidersResult));
      //Check for slow queries by dynamic DataAdapters.
      warnMsg.append(logPropertyProviderDetails(dynamicAdaptersResult));

      // The helper builders stay empty unless some adapter or provider went over its own
      // threshold, so a non-empty message means at least one slow adapter.
      boolean logSlowDetails = warnMsg.length() > 0;
      // The comparison is strict, so a batch taking exactly the threshold is not reported.
      boolean logSlowBatch =
            batchElapsedTime > Config.QUERY_BATCH_TIME_THRESHOLD;
      // Either condition alone produces one warning. The batch's query specs are rendered only in
      // that case.
      if (logSlowDetails || logSlowBatch) {
         StringBuilder fullMsg = new StringBuilder();
         fullMsg.append("The Data Service detected slow execution:\n");
         if (logSlowBatch) {
            fullMsg.append("The query batch execution took too long: ");
            fullMsg.append(batchElapsedTime);
            fullMsg.append(" milliseconds.\n");
         }
         if (logSlowDetails) {
            fullMsg.append(warnMsg.toString());
         }
         fullMsg.append("\nThe queries in the batch sent to the Data Service");
         fullMsg.append(" are:\n");
         fullMsg.append(Utils.renderQuerySpecs(querySpecs));
         _logger.warn(fullMsg.toString());
      }
   }

   /**
    * Logs at debug level the names of the query specs whose maxResultCount
    * is not specified, is negative or is above 1000.
    *
    * @param querySpecs An array of QuerySpecs.
    */
   public static void logQSpecsIfMaxResultCountIsWrong(QuerySpec[] querySpecs) {
      if (_logger.isDebugEnabled()) {
         Vector<QuerySpec> wrongQSpecs = new Vector<QuerySpec>();
         // Null entries are skipped, but the array itself must not be null because the for-each
         // loop dereferences it.
         for (QuerySpec qSpec : querySpecs) {
            if (qSpec == null) {
               continue;
            }

            ResultSpec resultSpec = qSpec.resultSpec;
            // A missing result spec or a missing count counts as wrong. Only 0 to 1000 inclusive
            // passes: 1000 is accepted, while 1001 and -1 are listed.
            if (resultSpec == null
                  || resultSpec.maxResultCount == null
                  || resultSpec.maxResultCount.intValue() < 0
                  || resultSpec.maxResultCount.intValue() > 1000) {
               wrongQSpecs.add(qSpec);
            }
         }

         if (!wrongQSpecs.isEmpty()) {
            _logger.debug("ResultSpec.maxResultCount is wrong." +
                  "\nThe following are names of QuerySpecs that do not "
                  + "specify maxResultCount or it is above 1000:\n"
               + Utils.getQueryNames(wrongQSpecs));
         }
      }
   }

   /**
    * Logs the names of the queries handled with execution time exceeding
    * the threshold for all data adapters.
    *
    * @param execResult DataAdapters' execution result
    * @return The message
    */
   private static StringBuilder logDataProviderDetails(
         DataAdaptersExecutionResult execResult) {
      StringBuilder msg = new StringBuilder();

      // A null result or null details list adds nothing to the warning.
      if (execResult == null) {
         return msg;
      }

      if (execResult.getAdaptersExecutionDetails() == null) {
         return msg;
      }

      for (DataAdapterExecutionDetails details :
            execResult.getAdaptersExecutionDetails()) {
         if (details == null) {
            continue;
         }
         long handleQueryTime = details.getElapsedTime();
         if (handleQueryTime > Config.DATA_PROVIDER_ADAPTER_TIME_THRESHOLD) {
            // Each entry starts with a newline so that entries from several adapters stay on
            // separate lines once appended together.
            msg.append("\nA ").append(
                  DataProviderAdapter.class.getSimpleName());
            msg.append(" execution took too long: ");
            msg.append(handleQueryTime);
            msg.append(" milliseconds. (");
            msg.append(details.getDataAdapterInfo());
            msg.append(").\nThe names of the queries processed by this adapter" +
                        " are: ");
            msg.append(Utils.getQueryNames(details.getQuerySpecs()));
            msg.append('\n');
         }
      }

      return msg;
   }

   /**
    * Logs the names of the queries handled with execution time exceeding
    * the threshold for property providers and dynamic data providers.
    *
    * @param execResult The result from the query execution per PropertyProvider.
    * @return The message
    */
   private static StringBuilder logPropertyProviderDetails(
         PropertyProvidersExecutionResult execResult) {
      StringBuilder msg = new StringBuilder();


      if (execResult == null) {
         return msg;
      }

      //PropertyProviders execution details.
      if (execResult.getPropertyProvidersExecDetails() != null) {
         // Entries here are dereferenced without a null check, so this list must not hold null
         // elements.
         for (PropertyProviderExecutionDetails details :
               execResult.getPropertyProvidersExecDetails()) {
            long handleQueryTime = details.getElapsedTime();
            if (handleQueryTime > Config.PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD) {
               msg.append("\nA ");
               msg.append(PropertyProviderAdapter.class.getSimpleName());
               msg.append(" execution took too long: ");
               msg.append(handleQueryTime);
               msg.append(" milliseconds. (");
               msg.append(details.getPropertyProvider());
               msg.append("). The properties were: ");
               msg.append(Arrays.toString(details.getPropertySpecs()));
               msg.append('\n');
            }
         }
      }

      //DataAdapters execution details.
      if (execResult.getDynamicAdaptersExecDetails() != null) {
         for (DataAdapterExecutionDetails details :
               execResult.getDynamicAdaptersExecDetails()) {
            if (details == null) {
               continue;
            }
            long handleQueryTime = details.getElapsedTime();
            // Dynamic adapters are measured against the data provider threshold, not the property
            // provider threshold used above.
            if (handleQueryTime > Config.DATA_PROVIDER_ADAPTER_TIME_THRESHOLD) {
               msg.append("\nA dynamic adapter ");
               msg.append(DataProviderAdapter.class.getSimpleName());
               msg.append(" execution took too long: ");
               msg.append(handleQueryTime);
               msg.append(" milliseconds. The dynamic adapter was executed after");
               msg.append(" the property providers to provide the properties that");
               msg.append(" were not covered by the property providers. ");
               msg.append("(");
               msg.append(details.getDataAdapterInfo());
               msg.append(").\nThe names of the queries processed by this adapter" +
                     " are: ");
               msg.append(Utils.getQueryNames(details.getQuerySpecs()));
               msg.append('\n');
            }
         }
      }

      return msg;
   }
}
