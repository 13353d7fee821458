/*
 * Sends one XQuery through a query client's dispatcher and maps client failures to the search
 * transport's exceptions. UnauthenticatedException and SslCertificateChangedException come out for
 * QueryServiceCaller.executeQuery, which reacts by getting a new client, and network failures come
 * out as HostConnectException, on which attemptRequest switches services. In every case the
 * elapsed time is measured, a warning is logged above Config.QUERY_TIME_THRESHOLD_IN_MILLIS, and
 * the time is recorded in the session's ExecutionProfiler under the request label.
 */
package com.vmware.vise.search.transport.impl;

import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.QueryDispatcher;
import com.vmware.vim.query.client.exception.ClientException;
import com.vmware.vim.query.client.exception.ServiceUnavailableException;
import com.vmware.vim.query.client.exception.UnauthenticatedException;
import com.vmware.vim.query.client.exception.ValidationException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vise.search.transport.BadRequestException;
import com.vmware.vise.search.transport.HostConnectException;
import com.vmware.vise.search.transport.QueryServiceException;
import com.vmware.vise.search.util.Config;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.profiling.ExecutionProfiler;
import com.vmware.vise.util.session.SessionUtil;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class QueryClientUtil {
   
   /**
    * 900 seconds, fifteen minutes, passed to transformQueryOptions as the federation timeout.
    */
   private static final int FEDERATION_TIMEOUT_IN_SECONDS = 900;
   
   private static final Logger _logger = LoggerFactory
         .getLogger(QueryClientUtil.class);

   static InputStream executeQuery(Client client, QueryRequest queryRequest)
         throws UnauthenticatedException,
         SslCertificateChangedException,
         QueryServiceException {
      ValidationUtil.paramsNotNull(client, queryRequest);

      String xquery = queryRequest.xquery;
      Map<String, Object> vmwQueryPropElem = QueryServiceUtil.transformQueryOptions(queryRequest.options, FEDERATION_TIMEOUT_IN_SECONDS);
      String uri = QueryServiceUtil.getUri(queryRequest.vcService);

      QueryDispatcher queryDispatcher = client.getQueryDispatcher();
      InputStream inputStream = null;
      // -1 means not yet measured; the timeout branch fills it in, so the finally block only
      // computes it when it is still negative.
      long elapsedTime = -1;
      long startTime = 0;
      try {

         if (_logger.isDebugEnabled()) {
            String msg = formatLogMessage(uri, "Dispatching query:\n %1$s" +
                  "\n query options:\n %2$s.", xquery,
                  vmwQueryPropElem);
            _logger.debug(msg);
         }
         startTime = System.currentTimeMillis();
         inputStream = queryDispatcher.query(xquery, vmwQueryPropElem)
               .getResponseStream();
         return inputStream;

      } catch (UnauthenticatedException exc) {
         // Rethrown unchanged so the caller can close the client and log in again.
         throw exc;
      } catch (ValidationException validationExc) {
         String msg = formatLogMessage(uri,
               "Validation Error: Invalid XQuery:\n%1$s\n", xquery);
         _logger.error(msg, validationExc);
         throw new BadRequestException(xquery, uri.toString(), validationExc);
      } catch (ServiceUnavailableException serviceUnavailExc) {
         String msg = formatLogMessage(uri, "QueryService is not available.");
         _logger.error(msg, serviceUnavailExc);
         // Service unavailability becomes HostConnectException, the exception on which
         // QueryServiceCaller moves to another VC service.
         throw new HostConnectException(uri.toString(), serviceUnavailExc);
      } catch (ClientException clientExc) {
         Throwable cause = clientExc.getCause();
         // Refused connections and socket errors are reported as unreachable host, not as query
         // errors.
         if (cause instanceof HttpHostConnectException
               || cause instanceof SocketException) {
            String msg = formatLogMessage(uri,
                  "Service is unreachable " + "(socket errors or "
                        + "connection refused).");
            _logger.error(msg, cause);
            throw new HostConnectException(uri.toString(), cause);
         } else if (cause instanceof SocketTimeoutException) {
            // Measured here so the log line can show how long the dispatch waited before the
            // timeout.
            elapsedTime = System.currentTimeMillis() - startTime;
            String msg = formatLogMessage(uri, "Socket timed out."
                  + (elapsedTime > 0 ? " [milliseconds: " + elapsedTime + "]"
                        : ""));
            _logger.error(msg, cause);
            throw new HostConnectException(uri.toString(), cause);
         } else if (cause instanceof SslException) {
            _logger.info("", clientExc);
            throw new SslCertificateChangedException();
         } else {
            String msg = formatLogMessage(uri, "Error in dispatching query.");
            _logger.error(msg, clientExc);
            throw new QueryServiceException(xquery, uri.toString(), null,
                  clientExc);
         }

      } finally {
         if (elapsedTime < 0) {
            elapsedTime = System.currentTimeMillis() - startTime;
         }
         // Slow queries are warned about; the query text and options are logged only at debug
         // level.
         if (elapsedTime > Config.QUERY_TIME_THRESHOLD_IN_MILLIS) {
            if (_logger.isWarnEnabled()) {
               _logger.warn("The query execution took too long: "
                     + elapsedTime + " milliseconds.");
            }

            if (_logger.isDebugEnabled()) {
               _logger.debug("The query is:\n" + xquery
                     + "\nThe query options are:\n" + vmwQueryPropElem);
            }
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug(formatLogMessage(uri, "Successfully dispatched query."));
         }
         ExecutionProfiler executionProfiler = SessionUtil.getExecutionProfiler();
         // The label is set per attempt by QueryServiceCaller; without a label no time is
         // recorded.
         if (queryRequest.label != null) {
            executionProfiler.putExecutionTime(queryRequest.label, elapsedTime);
         }
      }

   }

   /**
    * Formats in two steps: message with args, then the server prefix. For example serverUri "vc1",
    * message "Bad %1$s" and arg "q" give "[Server: vc1] Bad q"; since message is itself a format
    * string, a literal percent sign in it must be escaped.
    */
   static String formatLogMessage(String serverUri, String message,
         Object... args) {
      String msg = String.format(message, args);
      msg = String.format("[Server: %1$s] %2$s", serverUri, msg);
      return msg;
   }
}
