/*
 * Retry policy for vAPI calls: it allows another attempt only for Unauthenticated and
 * TransportProtocolException errors while the attempt count is below one, and it returns the API
 * provider unchanged.
 */
package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.std.errors.Unauthenticated;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of {@link VapiConnectionControl}.
 *
 * Will retry on error if the error is a vAPI {@link Unauthenticated} or
 * {@link TransportProtocolException}.
 */
public class DefaultVapiConnectionControl implements VapiConnectionControl {

   private static final Log _logger = LogFactory.getLog(DefaultVapiConnectionControl.class);

   /**
    * Compared with attemptCount: a count of 0 may retry, and any count of 1 or more stops.
    */
   private static final int OPERATION_MAX_RETRIES = 1;

   /**
    * @see VapiConnectionControl#retryOnError(RuntimeException, com.vmware.vapi.bindings.client.RetryPolicy.RetryContext, int)
    */
   @Override
   public boolean retryOnError(RuntimeException e,
         RetryPolicy.RetryContext context, int attemptCount) {
      // Example: an Unauthenticated error at attemptCount 0 returns true. The same error at
      // attemptCount 1 logs the service and operation ids and returns false.
      if (attemptCount >= OPERATION_MAX_RETRIES) {
         _logger.error("Maximum number of attempts reached while trying to call "
               + context.getServiceId() + "." + context.getOperationId());
         return false;
      }

      return
            (e instanceof Unauthenticated) ||
            (e instanceof TransportProtocolException);
   }

   /**
    * @see VapiConnectionControl#getApiProvider(com.vmware.vapi.core.ApiProvider)
    */
   @Override
   public  ApiProvider getApiProvider(ApiProvider baseApiProvider) {
      return baseApiProvider;
   }
}
