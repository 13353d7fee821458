/*
 * Logs the end of each VMOMI invocation to the op-id logger and passes the return value or
 * exception through unchanged. All three callbacks go through logInvocationCompletion, which
 * measures elapsed time from the start timestamp in the invocation context, decides whether to
 * log, and writes a line naming the method signature, the service details and the "operationID"
 * stored by OpIdContextHandler. Failures are always considered for logging, successes only when
 * slower than the configured threshold or when debug logging is on.
 */
package com.vmware.vise.vim.commons.vmomi.response;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.reflection.ReflectionUtil;
import com.vmware.vise.vim.commons.vsphere.internal.Config;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;

public class ResultInterceptorImpl implements ResultInterceptor {
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();
   /**
    * When set and holding a non-null value, this replaces the endpoint URI in each log line; it is
    * read at log time, so updates show up in later lines.
    */
   @Nullable private final AtomicReference<String> _serviceDetails;

   public ResultInterceptorImpl() {
      this(null);
   }

   /**
    * Create interceptor logging important service details with each invocation
    *
    * @param serviceDetails Reference bound to the details string which will be
    *                       output with each invocation
    */
   public ResultInterceptorImpl(AtomicReference<String> serviceDetails) {
      _serviceDetails = serviceDetails;
   }

   @Override
   public Object handleReturnVal(Object returnVal, InvocationContext invocationContext) {
      logInvocationCompletion(invocationContext, null);
      return returnVal;
   }

   @Override
   public Exception handleSoapFault(Exception exception, InvocationContext invocationContext) {
      logInvocationCompletion(invocationContext, exception);
      return exception;
   }

   @Override
   public Exception handleException(Exception exception, InvocationContext invocationContext) {
      logInvocationCompletion(invocationContext, exception);
      return exception;
   }

   private static Object getOpId (InvocationContext invocationContext) {
      return invocationContext.getInvocationContextObject("operationID");
   }

   private void logInvocationCompletion(
         InvocationContext invocationContext,
         Throwable exception)
   {
      // determine time took
      long spentInMillis = -1;
      // The start value is a System.nanoTime reading; without it the time stays -1 and is shown as
      // "?". For example 2,500,000 ns spent converts to 2 ms.
      Long invocationStart = (Long) invocationContext.getInvocationContextObject(
            "#invocation.start#");
      if (invocationStart != null) {
         final long end = System.nanoTime();
         final long spent = end - invocationStart;
         spentInMillis = TimeUnit.NANOSECONDS.toMillis(spent);
      }
      final String spentInMillisDisplay = spentInMillis >= 0L ? String.valueOf(spentInMillis) : "?";

      final Method method = invocationContext.getMethod().getMethod();
      final boolean isError = (exception != null);
      final boolean shouldLog;
      final boolean isTooLong;
      if (isError) {
         isTooLong = false;
         shouldLog = true;
      } else {
         // A negative threshold turns the slow check off, and an unknown time of -1 never exceeds
         // a non-negative one. With a threshold of 1000, a 1500 ms call counts as too long if
         // OpIdUtil allows that method.
         isTooLong =
               Config.VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS >= 0L
               && spentInMillis > Config.VMOMI_VC_INVOCATION_TIME_THRESHOLD_IN_MILLIS
               && OpIdUtil.shouldSlowInvocationBeLogged(method);
         shouldLog = (isTooLong || _opIdLogger.isDebugEnabled());
      }
      if (!shouldLog) {
         return;
      }

      final Object opId = getOpId(invocationContext);
      final String signature = ReflectionUtil.getBasicSignatureInfo(method);

      final StringBuilder sb = new StringBuilder();
      sb.append("Invocation of '").append(signature).append('\'');
      appendServiceDetails(sb, invocationContext);
      sb.append(" for opId '").append(opId);

      if (isError) {
         sb.append("' failed in ").append(spentInMillisDisplay).append(" ms: ");
         // With trace enabled the full stack trace is logged; otherwise only the unwrapped
         // exception's class name and message, and nothing at all when the method's level is OFF
         // or TRACE.
         if (_opIdLogger.isTraceEnabled()) {
            _opIdLogger.error(sb.toString(), exception);
         } else {
            final LogUtil.LogLevel loggingLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, method);
            if (loggingLevel != LogUtil.LogLevel.OFF
                && loggingLevel != LogUtil.LogLevel.TRACE)
            {
               final Throwable actualException = ExceptionUtil.unwrap(exception);
               sb.append(actualException.getClass().getName());
               final String message = actualException.getMessage();
               if (message != null) sb.append(' ').append(message);
               _opIdLogger.error(sb.toString());
            }
         }
      } else if (isTooLong) {
         sb.append("' took too long: ").append(spentInMillisDisplay).append(" ms");
         // Slow successes are logged at warn whatever the per-method level is.
         _opIdLogger.warn(sb);
      } else {
         final LogUtil.LogLevel loggingLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, method);
         if (loggingLevel == LogUtil.LogLevel.OFF) {
            return;
         }
         sb.append("' completed in ").append(spentInMillisDisplay).append(" ms");
         if (loggingLevel == LogUtil.LogLevel.TRACE) {
            _opIdLogger.trace(sb);
         } else {
            _opIdLogger.debug(sb);
         }
      }
   }

   private void appendServiceDetails(
         StringBuilder sb,
         InvocationContext invocationContext)
   {
      // Configured service details take priority; otherwise the binding's endpoint URI is used,
      // and a null anywhere along that path leaves the text unchanged.
      if (_serviceDetails != null && _serviceDetails.get() != null) {
         sb.append(" for ").append(_serviceDetails.get());
      } else {
         if (invocationContext == null) return;
         final ProtocolBinding binding = invocationContext.getBinding();
         if (binding == null) return;
         final URI endpoint = binding.getEndpointUri();
         if (endpoint == null) return;
         sb.append(" to ").append(endpoint.toString());
      }
   }
}
