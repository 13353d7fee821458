package com.vmware.vise.vim.vapi;

import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.data.DataValue;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.vim.internal.Config;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

/**
 * Forwards every callback to the wrapped handle. Results and errors are logged first with the
 * outcome and elapsed time.
 */
public class OpIdProxyAsyncHandle<T> extends AsyncHandle<T> {
   private final static Log _opIdLogger = LogUtil.getOpIdLogger();

   private final AsyncHandle<T> _handle;
   private final String _serviceId;
   private final String _operationId;
   private final String _opId;
   private final long _invocationStartInNanos;

   /**
    * Construct an {@link AsyncHandle} for the given delegate {@link AsyncHandle}.
    * @param asyncHandle  The delegate.
    * @param serviceId    The serviceId of the operation to be invoked.
    * @param operationId  The operation name.
    * @param opId         The id that identifies the operation.
    * @param startTimeInNanos The timestamp in nanoseconds when the invocation is initiated. 
    */
   public OpIdProxyAsyncHandle(AsyncHandle<T> asyncHandle,
                               String serviceId, String operationId,
                               String opId, long startTimeInNanos) {
      _handle = asyncHandle;
      _serviceId = serviceId;
      _operationId = operationId;
      _opId = opId;
      _invocationStartInNanos = startTimeInNanos;
   }

   /**
    * {@inheritDoc}
    * Delegates to the wrapped handle.
    */
   @Override
   public void updateProgress(DataValue data) {
      _handle.updateProgress(data);
   }

   /**
    * {@inheritDoc}
    * Delegates to the wrapped handle.
    */
   @Override
   public void setResult(T result) {
      // Logged before delegating, so the duration excludes the wrapped handle's own processing.
      logInvocationCompletion(result, null);
      _handle.setResult(result);
   }

   /**
    * {@inheritDoc}
    * Delegates to the wrapped handle.
    */
   @Override
   public void setError(RuntimeException error) {
      logInvocationCompletion(null, error);
      _handle.setError(error);
   }

   /**
    * Log information about the completion of the vAPI operation invocation.
    */
   private void logInvocationCompletion(T result, RuntimeException error) {
      final long endTimeInNanos = System.nanoTime();
      final long invocationDurationInNanos = endTimeInNanos - _invocationStartInNanos;
      // Truncates toward zero; for example, 1,999,999 ns is logged as 1 ms.
      final long invocationDurationInMillis = TimeUnit.NANOSECONDS.toMillis(invocationDurationInNanos);

      StringBuilder message = new StringBuilder();
      message.append("The vAPI invocation of serviceId '")
             .append(_serviceId)
             .append("' and operationId '")
             .append(_operationId)
             .append("' for opId '")
             .append(_opId);

      if (error != null) {
         // Invocation ended with error
         message.append("' failed in ")
                .append(invocationDurationInMillis)
                .append(" ms: ");
         // The full stack trace is logged only at trace level. Otherwise just the error's
         // toString() is appended to the message.
         if (_opIdLogger.isTraceEnabled()) {
            _opIdLogger.error(message.toString(), error);
         } else {
            _opIdLogger.error(message.toString() + error.toString());
         }

      } else if (result instanceof Throwable) {
         // Invocation ended with Throwable result
         message.append("' finished in ")
                .append(invocationDurationInMillis)
                .append(" ms with a result that is a Throwable: ");
         // A result may itself be a Throwable. At debug level it is unwrapped and logged with its
         // trace; otherwise only its string form is logged at info.
         if (_opIdLogger.isDebugEnabled()) {
            Throwable throwable = ExceptionUtil.unwrap((Throwable) result);
            _opIdLogger.debug(message.toString(), throwable);
         } else {
            _opIdLogger.info(message.toString() + result.toString());
         }

      } else if (   Config.VAPI_OPERATION_INVOCATION_THRESHOLD_NANOS >= 0
                 && invocationDurationInNanos > Config.VAPI_OPERATION_INVOCATION_THRESHOLD_NANOS) {
         // Invocation completed long-time
         message.append("' took too long: ")
                .append(invocationDurationInMillis)
                .append(" ms");
         // Reached only for results that are neither errors nor Throwables. A negative threshold
         // disables this warning, and a duration exactly equal to the threshold is not warned.
         _opIdLogger.warn(message.toString());

      } else if (_opIdLogger.isDebugEnabled()) {
         // Invocation completed successfully and quickly
         message.append("' completed in ")
                .append(invocationDurationInMillis)
                .append(" ms");
         // Fast successful calls are logged only when debug is enabled.
         _opIdLogger.debug(message.toString());
      }
   }
}
