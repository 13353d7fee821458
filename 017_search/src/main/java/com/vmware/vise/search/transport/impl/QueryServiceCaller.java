/*
 * Holds the retry state of one query: the current VC service, whether it was fixed by the query
 * context, the last connection error and the GUIDs of services that answered. executeRequest calls
 * attemptRequest repeatedly, and each call dispatches to the current service; dispatchRequest
 * counts the dispatch in the shared open-request counter, and executeQuery gets a pooled client
 * and logs in again once on an authentication or certificate error. A HostConnectException moves
 * to another service, switches the request to federated and returns null so the loop can try
 * again. The caller changes the shared QueryRequest's label, vcService and options.federated,
 * which is why executeRequest restores federated afterwards.
 */
package com.vmware.vise.search.transport.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.exception.UnauthenticatedException;
import com.vmware.vise.search.impl.QueryContext;
import com.vmware.vise.search.transport.HostConnectException;
import com.vmware.vise.search.transport.QueryServiceDisposedException;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.concurrent.BlockingCounter;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts to dispatch a query request. In case of failure, it retries the
 * request - whenever the previous request has failed.
 */
final class QueryServiceCaller {

   private static final Logger _logger = LoggerFactory
         .getLogger(QueryServiceCaller.class);

   /**
    * A federated query covers the whole federation, so on success all of these GUIDs are recorded.
    */
   private final Set<String> _guidsOfAllQueryServicesInTheFederation;
   private final LinkedQueryServiceGroup _vcServiceGroup;
   private final QueryServiceClientPool _queryServiceClientPool;
   private final QueryRequest _request;
   /**
    * Accumulates over all attempts of this query, but a failed dispatch adds nothing.
    */
   private final Set<String> _queriedServices = new HashSet<String>();
   private final BlockingCounter _openRequests;
   /**
    * The most recent HostConnectException, used as the cause when every attempt fails.
    */
   private Exception _lastError = null;
   private VcService _currentService;

   /**
    * True while the current service came from the context; it changes how getAnotherService picks
    * the next one.
    */
   private boolean _usingPredeterminedService = false;

   private int retries = 0;

   QueryServiceCaller(LinkedQueryServiceGroup vcServiceGroup,
         BlockingCounter openRequests,
         QueryServiceClientPool queryServiceClientPool,
         Set<String> guidsOfAllQueryServicesInTheFederation,
         QueryRequest request, QueryContext context) {

      ValidationUtil.paramsNotNull(vcServiceGroup, openRequests,
                queryServiceClientPool, guidsOfAllQueryServicesInTheFederation,
                request, context);
      _vcServiceGroup = vcServiceGroup;
      _openRequests = openRequests;
      _queryServiceClientPool = queryServiceClientPool;
      _guidsOfAllQueryServicesInTheFederation =
            guidsOfAllQueryServicesInTheFederation;
      _request = request;
      if (context != null) {
         _currentService = context.getTargetSpecificVcService();
         if (_currentService != null) {
            _usingPredeterminedService = true;
            // A query sent to one specific VC must not be federated; executeRequest restores the
            // option afterwards.
            request.options.federated = false;
            if (_logger.isDebugEnabled()) {
               _logger
                     .debug("Will send a non-federated query to VC service "
                           + _currentService.getServiceUrl());
            }
         }
      }

      if (_currentService == null) {
         // Without a target in the context, the group's current service is used.
         _currentService = _vcServiceGroup.getCurrentService();
      }
      if (_currentService == null) {
         throw new IllegalStateException(
               "currentService could not be determined");
      }
   }

   /**
    * Dispatches the next query request.
    * <p>
    * In case of a connection failure, selects another VC Service from the
    * linked services group for the next attempt and returns <code>null</code>.
    * 
    * @return the result stream.
    * @throws QueryServiceException
    * @throws InterruptedException
    */
   InputStream attemptRequest() throws QueryServiceException,
         InterruptedException {
      try {
         // QueryClientUtil uses this label as the ExecutionProfiler key for the attempt's time.
         _request.label = "IS query, " + _currentService.getServiceUrl() + "-"
               + retries;
         return processRequest();

      } catch (HostConnectException hostEx) {
         _lastError = hostEx;

         VcService prevService = _currentService;
         // The next service is chosen before logging so the warning can name it.
         _currentService = getAnotherService(_currentService,
               _usingPredeterminedService);

         String isUrl = null;
         try {
            ServiceEndpointEx isEndpoint = QueryServiceUtil
                  .getInventoryServiceEndpoint(prevService);
            if (isEndpoint != null) {
               isUrl = isEndpoint.getUrl();
            }
         } catch (Exception e) {
            // Ignore it - it's just for logging.
         }
         if (isUrl == null) {
            isUrl = prevService.getServiceUrl();
         }

         String newServiceInfo = "";
         // executeRequest has already decremented retries, so 0 means this was the last attempt
         // and no retry follows.
         if (_request.retries > 0) {
            newServiceInfo = ". Will retry using service "
                  + _currentService.getServiceUrl();
         }
         _logger.warn("Failed to connect to service " + isUrl + newServiceInfo
               + ". The failed request was "
               + (_request.options.federated ? "" : "non-") + "federated.",
               hostEx);

         // We didn't get any result back, so the next attempt goes
         // through the federation.
         _usingPredeterminedService = false;
         _request.options.federated = true;
         return null;
      } catch (Exception e) {
         // An ExecutionException wrapping a QueryServiceException is unwrapped;
         // InterruptedException passes through unchanged; anything else is wrapped as a failed
         // query.
         if (e instanceof ExecutionException
               && e.getCause() instanceof QueryServiceException) {
            throw (QueryServiceException) e.getCause();
         } else if (e instanceof InterruptedException) {
            throw (InterruptedException) e;
         } else {
            throw new QueryServiceException(_request.xquery,
                  _vcServiceGroup.getStartupServiceUrl(), "Query failed.", e);
         }
      }
   }

   Exception getLastError() {
      return _lastError;

   }
   
   Set<String> getQueriedServices() {
      return _queriedServices;
   }

   /**
    * Responsible for dispatching of the request.
    * 
    * @return the input stream with the retrieved data
    * @throws Exception
    */
   private InputStream processRequest() throws Exception {

      // the method invokes on dispatchRequest(...)
      InputStream queryResult = dispatchRequest(_request, _currentService);
      // Federated: every GUID in the federation; otherwise only the instanceUuid of the current
      // service's inventory endpoint.
      if (_request.options.federated) {
         _queriedServices.addAll(_guidsOfAllQueryServicesInTheFederation);
      } else {
         ServiceEndpointEx serviceEndpoint = QueryServiceUtil
               .getInventoryServiceEndpoint(_currentService);
         _queriedServices.add(serviceEndpoint.instanceUuid);
      }
      return queryResult;
   }

   private VcService getAnotherService(VcService previousService, boolean lastServiceWasPredetermined) {
      assert previousService != null;

      VcService newService = null;

      // Without a fixed target the group rotates to its next service; with one, the group's
      // current service is used unless it is the service that just failed.
      if (!lastServiceWasPredetermined) {
         newService = _vcServiceGroup.nextService(previousService);

      } else {
         ServiceDirectory.ServiceEndpoint endpoint = QueryServiceUtil
               .getInventoryServiceEndpoint(previousService);

         _logger.warn("Failed to connect directly to the Inventory Service for VcService "
               + previousService.getServiceUrl()
               + (endpoint != null ? "  (IS URL: " + endpoint.getUrl() + ")"
                     : "") + ". Will try to connect through the federation.");

         // Replace the predetermined service with one selected by the group. This 
         // will be a simple getCurrentService() if we haven't visited the current
         // service. nextService() is invoked in case the current 
         // one has already been tried.
         newService = _vcServiceGroup.getCurrentService();
         if (newService.equals(previousService)) {
            newService = _vcServiceGroup.nextService(previousService);
         }
      }
      return newService;
   }

   private InputStream dispatchRequest(QueryRequest request,
         VcService vcService) throws Exception {
      assert request != null;
      assert vcService != null;

      // A false return means the service is disposed; the exception then leaves attemptRequest
      // wrapped as a failed query.
      if (!_openRequests.increment()) {
         throw new QueryServiceDisposedException();
      }

      try {
         request.vcService = vcService;
         return executeQuery(request);
      } finally {

         // Decremented in finally so that a thrown dispatch still leaves the counter balanced for
         // dispose's wait.
         _openRequests.decrement();
      }
   }

   private InputStream executeQuery(QueryRequest request) throws Exception {
      assert request != null;

      InputStream result = null;
      Client client = _queryServiceClientPool
            .getClient(request.vcService);

      try {
         // A null result goes back through attemptRequest, and executeRequest counts it as an
         // attempt without a stream.
         if (client == null) {
            _logger
                  .warn("The client is null");
            return null;
         }
         result = QueryClientUtil.executeQuery(client, request);

      } catch (UnauthenticatedException ex) {
         String msgPart = "Unauthenticated attempt "
               + "for dispatching query (%s: %s). "
               + "Maybe the Inventory Service session expired. Will try to relogin.";

         String logMsg = QueryClientUtil.formatLogMessage(
                  QueryServiceUtil.getUri(request.vcService), msgPart, ex
                        .getClass().getName(), ex.getMessage());
         String sessionExpInfo = SessionUtil.getSessionInfo();
         logMsg += (" (" + sessionExpInfo + ")");
         _logger.info(logMsg);
         _logger.debug("", ex);

         // The stale client is closed before asking the pool again; only one relogin is tried, and
         // a second failure of the retried query goes up to attemptRequest.
         _queryServiceClientPool.closeClient(request.vcService,
               client);
         Client newQueryServiceClient;
         try {
            newQueryServiceClient = _queryServiceClientPool.getClient(
                  request.vcService);
            _logger.info(
                  "Relogin successful. "
                        + "Proceeding with query execution.");
         } catch (Exception e) {
            _logger.error("Relogin failed.", e);
            throw e;
         }

         // We relogged in successfully. If the execution fails further, the invoker
         // traverses to a different VC service.
         result = QueryClientUtil.executeQuery(newQueryServiceClient,
               request);

      } catch (SslCertificateChangedException e) {
         // the client is closed, and again retrieved from the pool
         _logger.warn("IS thumbrint has changed. Going to relogin.");
         // Same relogin path as for authentication, but a failure of getClient here propagates
         // without its own log entry.
         _queryServiceClientPool.closeClient(request.vcService,
               client);

         Client newQueryServiceClient = _queryServiceClientPool.getClient(
               request.vcService);
         _logger
               .info("Relogin successful. "
                     + "Proceeding with query execution.");
         result = QueryClientUtil.executeQuery(newQueryServiceClient,
               request);
      }
      assert result != null;
      return result;

   }
}
