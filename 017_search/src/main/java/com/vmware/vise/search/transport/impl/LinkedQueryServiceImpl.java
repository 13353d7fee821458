/*
 * Runs XQuery queries against a group of linked VC services and hands back the result stream with
 * its deserializer and the set of queried service GUIDs. query builds a QueryRequest, and
 * executeRequest calls QueryServiceCaller.attemptRequest up to _retries times until one attempt
 * returns a stream. The BlockingCounter _openRequests is shared with the caller: it counts
 * dispatches in flight and results whose streams were read but not yet disposed. dispose waits for
 * that counter on a background thread, for at most two minutes, and then shuts down the client
 * pool.
 */
package com.vmware.vise.search.transport.impl;

import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vise.search.QueryExecutionDetails;
import com.vmware.vise.search.auth.internal.AuthDataRegistryLocator;
import com.vmware.vise.search.impl.QueryContext;
import com.vmware.vise.search.transport.QueryOptions;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.transport.QueryServiceResult;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.BlockingCounter;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedQueryServiceImpl implements QueryService {
   /**
    * Caps the attempts per query at three, however many services the group holds.
    */
   private static final int GLOBAL_MAX_RETRIES = 3;
   private static final Logger _logger = LoggerFactory
         .getLogger(LinkedQueryServiceImpl.class);

   /**
    * Computed as min(3, number of query service GUIDs): five VCs give 3 attempts, one VC gives 1,
    * and an empty group gives 0, which makes query return null.
    */
   private final int _retries;
   private final LinkedQueryServiceGroup _vcServiceGroup;
   private final QueryServiceClientPool _queryServiceClientPool;
   /**
    * When increment() returns false, both this class and QueryServiceCaller treat the service as
    * disposed and refuse new work.
    */
   private final BlockingCounter _openRequests = new BlockingCounter();
   /**
    * Set by the first dispose call, so only that call schedules the shutdown.
    */
   private final AtomicBoolean _disposeInvoked = new AtomicBoolean(false);

   private final boolean _isMultiVc;
   
   /*
    * Used to wait additional 2 minutes in case there are requests in progress
    * to the IS (e.g. the last query has not been finished).
    */
   private static final long SHUT_DOWN_WAIT_TIME = 2;
   private static final TimeUnit SHUT_DOWN_TIME_UNIT = TimeUnit.MINUTES;


   public LinkedQueryServiceImpl(LinkedQueryServiceGroup vcServiceGroup,
         VcAwareSharedHttpConfigPool httpConfigPool, PrivateKey privateKey,
         AuthDataRegistryLocator authDataRegistryLocator) {

      ValidationUtil.paramsNotNull(vcServiceGroup);

      _vcServiceGroup = vcServiceGroup;

      _queryServiceClientPool = new QueryServiceClientPool(httpConfigPool,
                                                           privateKey,
                                                           authDataRegistryLocator);

      // The group size is read once here, so _isMultiVc and _retries keep their construction-time
      // values.
      int vcsInFed = vcServiceGroup.getQueryServiceGuidsInGroup().size();
      _isMultiVc = vcsInFed > 1;
      _retries = Math.min(GLOBAL_MAX_RETRIES, vcsInFed);
   }

   @Override
   public QueryServiceResult query(String xquery, QueryOptions options, 
                                   QueryContext context)
         throws QueryServiceException, InterruptedException {

      // No query services in the group.
      if (_retries == 0) {
         // With an empty group, callers get null instead of an exception.
         return null;
      }
      
      VcService targetSpecificVcService = context.getTargetSpecificVcService();
      if (targetSpecificVcService != null
            && !_vcServiceGroup.containsService(targetSpecificVcService)) {
         // A query aimed at a VC outside this group is not run here and yields null.
         return null;
      }
      
      // Validation comes after the early returns, so a null xquery against an empty group returns
      // null rather than failing.
      ValidationUtil.paramsNotNull(xquery, options);

      // the structure to embrace all query artifacts
      QueryRequest request = new QueryRequest();
      request.xquery = xquery;
      request.options = options;
      // executeRequest decrements this counter in its loop; attemptRequest reads it to decide
      // whether a retry will follow.
      request.retries = _retries;

      // The returned pair contains the query result stream and the execution
      // details of the successful query request.
      Pair<InputStream, QueryExecutionDetails> result = executeRequest(
            request, context);

      InputStream queryResultStream = result.first;
      QueryExecutionDetails queryExecutionDetails = result.second;

      // dispatchRequest sets request.vcService to the service that produced the stream, so the
      // deserializer matches the service that answered.
      Unmarshaller unmarshaller = request.vcService.getDeserializer();
      return new QueryServiceResultImpl(queryResultStream, unmarshaller,
            queryExecutionDetails);
   }

   @Override
   public void dispose() {
      // getAndSet makes a repeated or concurrent call see true and return without scheduling a
      // second shutdown.
      if (_disposeInvoked.getAndSet(true)) {
         _logger.warn("Method dispose() has already been invoked.");
         return;
      }
      // The caller's session context is captured here so the worker thread runs with it; the
      // finally block clears it on that thread afterwards.
      final SessionUtil.ThreadContext threadContext = SessionUtil
            .getThreadContext();
      final Runnable shutdownTask = new Runnable() {
         @Override
         public void run() {
            SessionUtil.setThreadContext(threadContext);
            String className = "?";
            String serviceUrl = "?";
            try {
               className = LinkedQueryServiceImpl.class.getSimpleName();
               serviceUrl = _vcServiceGroup.getStartupServiceUrl();
            } catch (Exception e) {
               // Ignore it: This is just for logging.
            }
            try {
               _logger.info("Shutting down " + className + " " + serviceUrl);
               // Returns false if requests are still counted after two minutes; the shutdown then
               // goes ahead anyway.
               boolean notBusyNow = _openRequests.blockUntilEmpty(
                     SHUT_DOWN_WAIT_TIME, SHUT_DOWN_TIME_UNIT);
               if (!notBusyNow) {
                  _logger
                        .warn("There are still ongoing queries but the shutdown will not wait any longer and will close the connection(s) to the Inventory Service(s). "
                              + "This will cause the queries to fail and the log will contain query failure reports.");
               }
               // Runs only after the wait, so queries that finish in time are not cut off.
               _queryServiceClientPool.shutdown();
               _logger.info("Done shutting down " + className + " "
                     + serviceUrl);
            } catch (Exception e) {
               _logger.info("Failed to shut down "
                     + className + " " + serviceUrl, e);
            } finally {
               SessionUtil.setThreadContext(null);
            }
         }
      };
      // A single-thread pool lets dispose return at once; shutdown() still lets the queued task
      // run and then ends the thread.
      ExecutorService threadPool = ThreadPoolFactory.newFixedThreadPool(1,
            new WorkerThreadFactory("LinkedQrySvcImpl-dispose"));
      threadPool.execute(shutdownTask);
      threadPool.shutdown();
   }

   @Override
   public String toString() {
      return "LinkedQueryService(" + _vcServiceGroup.getStartupServiceUrl() + ")";
   }

   @Override
   public String getServiceVersion() {
      return _vcServiceGroup.getCurrentService().getServiceVersion();
   }
   
   @Override
   public boolean isMultiVc() {
      return _isMultiVc;
   }

   private Pair<InputStream, QueryExecutionDetails> executeRequest(QueryRequest request, 
                                                                   QueryContext context)
         throws QueryServiceException, InterruptedException {
      assert request != null;

      // QueryServiceCaller sets federated to false for a target VC and to true after a connection
      // failure; the original value is saved here and restored in finally.
      boolean useFederatedInitially = request.options.federated;

      QueryServiceCaller callable = new QueryServiceCaller(_vcServiceGroup, _openRequests, _queryServiceClientPool, 
            _vcServiceGroup.getQueryServiceGuidsInGroup(), request, context);
      InputStream stream = null;

      try {
         // Post-decrement: with retries 3 the body runs while the value is 3, 2 and 1, giving
         // three attempts, and on the last attempt request.retries is already 0.
         while (request.retries-- > 0) {
            stream = callable.attemptRequest();
            if (stream != null) {
               // Holds the GUIDs recorded by successful dispatches: every federation GUID for a
               // federated query, otherwise the single inventory endpoint's UUID.
               QueryExecutionDetails executionDetails = new QueryExecutionDetails(callable.getQueriedServices());
               return new Pair<InputStream, QueryExecutionDetails>(stream, executionDetails);
            }
         }

         // Reached when every attempt returned null; the cause is the last HostConnectException,
         // or null if none was caught.
         throw new QueryServiceException(request.xquery,
               _vcServiceGroup.getStartupServiceUrl(),
               "Query failed.", callable.getLastError());
      } finally {
         // restore the original value set by the options object
         request.options.federated = useFederatedInitially;
      }
   }

   /**
    * Wraps one query's stream and ties its reading to the shared _openRequests counter.
    */
   private class QueryServiceResultImpl implements QueryServiceResult {
      private final InputStream _stream;
      private final Unmarshaller _unmarshaller;
      private final QueryExecutionDetails _queryExecutionDetails;

      private boolean _isRead = false;
      private boolean _isDisposed = false;

      QueryServiceResultImpl(InputStream stream, Unmarshaller unmarshaller, QueryExecutionDetails queryExecutionDetails) {
         ValidationUtil.paramsNotNull(stream, unmarshaller);
         _stream = stream;
         _unmarshaller = unmarshaller;
         _queryExecutionDetails = queryExecutionDetails;
      }

      @Override
      public Collection<InputStream> getResponseStreams() {
         // Repeated reads return the same stream without counting it again, so there is at most
         // one increment to match the single decrement in dispose.
         if (_isRead) {
            return Collections.singleton(_stream);
         }
         // Counting a read result as an open request makes the service's dispose wait for the
         // consumer to finish.
         if (!_openRequests.increment()) {
            throw new IllegalStateException("query service is disposed");
         }
         _isRead = true;
         return Collections.singleton(_stream);
      }

      @Override
      public Unmarshaller getUnmarshaller() {
         return _unmarshaller;
      }

      @Override
      public QueryExecutionDetails getQueryExecutionDetails() {
         return _queryExecutionDetails;
      }

      @Override
      public void dispose() {
         // Repeated calls do nothing, so the stream is closed and the counter decremented at most
         // once.
         if (_isDisposed) {
            return;
         }
         _isDisposed = true;

         try {
            _stream.close();
            _logger.debug("Result stream was closed successfully.");
         } catch (IOException e) {
            _logger.error("Error closing result stream.", e);
         } finally {
            // Only read results were counted; disposing an unread result just closes the stream.
            if (_isRead) {
               _openRequests.decrement();
            }
         }
      }
   }
}
