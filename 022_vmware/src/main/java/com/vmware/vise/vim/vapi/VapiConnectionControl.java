package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.client.RetryPolicy;
import com.vmware.vapi.core.ApiProvider;

/**
 * Decides the retries of failed vAPI calls of one connection and the provider through which they
 * are made.
 */
public interface VapiConnectionControl {

   /** Whether a call that failed with the given error is made again. */
   boolean retryOnError(RuntimeException e, RetryPolicy.RetryContext context, int attemptCount);

   /** The provider that the calls use, built on the connection's own provider. */
   ApiProvider getApiProvider(ApiProvider baseApiProvider);
}
