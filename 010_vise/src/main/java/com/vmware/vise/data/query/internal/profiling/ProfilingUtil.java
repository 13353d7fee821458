/*
 * Builds and writes warning logs for slow query batches and slow providers, and a debug log for
 * queries whose result count limit is missing or too large. logSlowExecutions collects text from
 * the two private helpers, each of which includes only executions above their Config thresholds.
 * It logs one combined message when that text is non-empty or the whole batch exceeded
 * Config.QUERY_BATCH_TIME_THRESHOLD. Both public methods return at once when their log level is
 * off, so no text is built.
 */
package com.vmware.vise.data.query.internal.profiling;

import com.vmware.vise.data.query.DataProviderAdapter;
import com.vmware.vise.data.query.DerivedPropertyProviderAdapter;
import com.vmware.vise.data.query.PropertyProviderAdapter;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultSpec;
import com.vmware.vise.data.query.impl.DataAdapterExecutionDetails;
import com.vmware.vise.data.query.impl.DataAdaptersExecutionResult;
import com.vmware.vise.data.query.impl.DerivedPropertyProviderExecutionDetails;
import com.vmware.vise.data.query.impl.PropertyProviderExecutionDetails;
import com.vmware.vise.data.query.impl.PropertyProvidersExecutionResult;
import com.vmware.vise.data.query.impl.Utils;
import com.vmware.vise.data.query.util.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util to assist logging of queries and elapsed times of
 * execution of data and property providers, when their configure thresholds are
 * exceeded.
 */
public class ProfilingUtil {
   private static final Logger _logger = LoggerFactory.getLogger(ProfilingUtil.class);

   /**
    * Log the queries executed in a batch which take more than a configure time
    * threshold, and the longest execution times of providers in this batch.
    *
    * @param querySpecs
    *           the query specification.
    * @param batchElapsedTime
    *           the amount of time spent to execute this batch.
    * @param dataProvidersExecutionResult
    *           the results of execution of data providers.
    * @param propertyProvidersExecutionResults
    *           the results of execution of property providers.
    */
   public static void logSlowExecutions(
         QuerySpec[] querySpecs,
         long batchElapsedTime,
         DataAdaptersExecutionResult dataProvidersExecutionResult,
         List<PropertyProvidersExecutionResult> propertyProvidersExecutionResults) {
      // Checked first so that no detail strings are built while warnings are off.
      if (!_logger.isWarnEnabled()) {
         return;
      }

      StringBuilder longPendingDetails = new StringBuilder();

      // Each helper returns an empty builder when nothing passed its threshold, so the combined
      // length tells whether any provider was slow.
      longPendingDetails.append(logDataProviderDetails(dataProvidersExecutionResult));

      for (PropertyProvidersExecutionResult executionResult : propertyProvidersExecutionResults) {
         longPendingDetails.append(logPropertyProviderDetails(executionResult));
      }

      boolean logLongPendingDetails = longPendingDetails.length() > 0;
      // The test is strictly greater, so a batch taking exactly the threshold is reported only if
      // some provider was slow.
      boolean logExceededQuireBatchThreshold = batchElapsedTime > Config.QUERY_BATCH_TIME_THRESHOLD;
      // Either reason alone is enough: a fast batch with one slow provider still logs, as does a
      // slow batch in which no single provider passed its threshold.
      if (logLongPendingDetails || logExceededQuireBatchThreshold) {
         StringBuilder messageText = new StringBuilder();
         messageText.append("The Data Service detected slow execution:\n");
         // The provider invocation line is added only when ViseDsLogConfigurator has one to
         // report.
         String providerInvocation = ViseDsLogConfigurator.getProviderInvocation();
         if (providerInvocation != null) {
            messageText.append("DataService is called by provider invocation: " + providerInvocation + "\n");
         }
         if (logExceededQuireBatchThreshold) {
            messageText.append("The query batch execution took too long: ")
                  .append(batchElapsedTime).append(" milliseconds.\n");
         }
         if (logLongPendingDetails) {
            messageText.append(longPendingDetails.toString());
         }

         // Every query of the batch is rendered, not only the slow ones, so the message can be
         // long.
         messageText.append("\nThe queries in the batch sent to the Data Service are:\n")
               .append(Utils.renderQuerySpecs(querySpecs));

         _logger.warn(messageText.toString());
      }
   }


   /**
    * Log (debug level) a message prefix with names of the queries that do not
    * set maxResultCount or set the value bigger than the allowed maximum
    * maxResultCount.
    *
    * @param querySpecs
    *           the query specification.
    */
   public static void logQSpecsIfMaxResultCountIsWrong(QuerySpec[] querySpecs) {
      if (!_logger.isDebugEnabled()) {
         return;
      }

      // Null specs are skipped; a spec is flagged when it has no ResultSpec, no maxResultCount, a
      // negative one or one above 1000, so 1001 and -1 are flagged while 0 and 1000 are not.
      Vector<QuerySpec> qSpecsWithMissingAndLargeMaxResutCount = new Vector<QuerySpec>();
      for (QuerySpec querySpec : querySpecs) {
         if (querySpec == null) {
            continue;
         }
         ResultSpec resultSpec = querySpec.resultSpec;
         if (resultSpec == null || (resultSpec.maxResultCount == null)
               || resultSpec.maxResultCount < 0
               || resultSpec.maxResultCount > 1000) {
            qSpecsWithMissingAndLargeMaxResutCount.add(querySpec);
         }
      }

      if (!qSpecsWithMissingAndLargeMaxResutCount.isEmpty()) {
         _logger.debug("ResultSpec.maxResultCount is wrong.\nThe following are names of QuerySpecs that do not specify maxResultCount or it is above 1000:\n"
               + Utils.getQueryNames(qSpecsWithMissingAndLargeMaxResutCount));
      }
   }

   /**
    * Log the execution time for all data adapters if it exceeds some time threshold.
    * @param dataProvidersExecutionResult
    * @return
    */
   private static StringBuilder logDataProviderDetails (DataAdaptersExecutionResult dataProvidersExecutionResult){
      StringBuilder detailsForDataProviders = new StringBuilder();
      // A null result or a null details list yields empty text, which the caller reads as nothing
      // slow.
      if (dataProvidersExecutionResult == null) {
         return detailsForDataProviders;
      }

      if (dataProvidersExecutionResult.getAdaptersExecutionDetails() != null) {
         for (DataAdapterExecutionDetails executionDetails : dataProvidersExecutionResult.getAdaptersExecutionDetails()) {
            if (executionDetails == null) {
               continue;
            }
            long executionTime   = executionDetails.getElapsedTime();
            // Each data adapter is compared with DATA_PROVIDER_ADAPTER_TIME_THRESHOLD, and any
            // over it is reported with its info, invocation id and query names.
            if (executionTime > Config.DATA_PROVIDER_ADAPTER_TIME_THRESHOLD) {
               detailsForDataProviders.append ("\nA ").append(DataProviderAdapter.class.getSimpleName())
               .append (" (").append (executionDetails.getDataAdapterInfo())
               .append(")").append(" execution took too long: ").append(executionTime)
               .append (" milliseconds.").append ("\nInvocation id: ")
               .append (executionDetails.getInvocationId())
               .append("\nQuery names: ")
               .append(Utils.getQueryNames(executionDetails.getQuerySpecs())).append('\n');
            }
         }
      }

      return detailsForDataProviders;
   }

   /**
    * Log the execution time for all property providers if it exceeds some time threshold.
    * @param executionResult
    * @return
    */
   private static StringBuilder logPropertyProviderDetails (PropertyProvidersExecutionResult executionResult) {
      StringBuilder detailsForPrperyProviders = new StringBuilder();
      if (executionResult == null) {
         return detailsForPrperyProviders;
      }

      // Regular and derived property providers share PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD but
      // are rendered differently.
      if (executionResult.getPropertyProvidersExecDetails() != null) {
         for (PropertyProviderExecutionDetails propertyProviderExecutionDetails :  executionResult.getPropertyProvidersExecDetails()) {
            if (propertyProviderExecutionDetails == null) {
               continue;
            }
            long executionTime   = propertyProviderExecutionDetails.getElapsedTime();

            if (executionTime > Config.PROPERTY_PROVIDER_ADAPTER_TIME_THRESHOLD) {

               // Derived providers also list the source property names by type they requested, and
               // print the provider directly rather than through Utils.renderPropertyProvider.
               if (propertyProviderExecutionDetails instanceof DerivedPropertyProviderExecutionDetails) {
                  detailsForPrperyProviders.append ("\nA ").append(DerivedPropertyProviderAdapter.class.getSimpleName())
                  .append (" (").append (propertyProviderExecutionDetails.getPropertyProvider())
                  .append(")").append(" execution took too long: ").append(executionTime)
                  .append (" milliseconds.").append ("\nInvocation id: ")
                  .append (propertyProviderExecutionDetails.getInvocationId())
                  .append("\nQuery name: ")
                  .append (propertyProviderExecutionDetails.getQuerySpec().name)
                  .append("\nThe derived properties processed: ").append (Arrays.toString(propertyProviderExecutionDetails.getPropertySpecs()))
                  .append("\nTo compute the derived properties requested properties: ")
                  .append (Arrays.toString(((DerivedPropertyProviderExecutionDetails)propertyProviderExecutionDetails).getSourcePropertyNamesByType().entrySet().toArray()))
                  .append ('\n');
               } else {
                  detailsForPrperyProviders.append("\nA ").append(PropertyProviderAdapter.class.getSimpleName())
                  .append (" (").append (Utils.renderPropertyProvider(propertyProviderExecutionDetails.getPropertyProvider()))
                  .append(")").append(" execution took too long: ").append(executionTime)
                  .append (" milliseconds.").append ("\nInvocation id: ")
                  .append (propertyProviderExecutionDetails.getInvocationId())
                  .append("\nQuery name: ").append (propertyProviderExecutionDetails.getQuerySpec().name)
                  .append("\nThe properties processed: ")
                  .append(Arrays.toString(propertyProviderExecutionDetails.getPropertySpecs()))
                  .append('\n');
               }
            }
         }
      }

      // Dynamic adapters are measured against the data provider threshold, not the property
      // provider one, and their text says they ran after the property providers.
      if (executionResult.getDynamicAdaptersExecDetails() != null) {
         for (DataAdapterExecutionDetails executionDetails : executionResult.getDynamicAdaptersExecDetails()) {
            if (executionDetails == null) {
               continue;
            }
            long executionTime   = executionDetails.getElapsedTime();
            if (executionTime > Config.DATA_PROVIDER_ADAPTER_TIME_THRESHOLD) {
               detailsForPrperyProviders.append ("\nA dynamic adapter ").append(DataProviderAdapter.class.getSimpleName())
               .append (" (").append (executionDetails.getDataAdapterInfo())
               .append(")").append(" execution took too long: ").append(executionTime)
               .append (" milliseconds.").append(" The dynamic adapter was executed after")
               .append(" the property providers to provide the properties that")
               .append(" were not covered by the property providers.")
               .append ("\nInvocation id: ")
               .append (executionDetails.getInvocationId())
               .append("\nQuery names: ")
               .append(Utils.getQueryNames(executionDetails.getQuerySpecs())).append('\n');
            }

         }
      }
      return detailsForPrperyProviders;
   }
}
