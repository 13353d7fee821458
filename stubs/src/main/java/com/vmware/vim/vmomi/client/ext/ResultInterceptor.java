// Stands in for the management server's client binding (outside code): a hook on each invocation's result.
package com.vmware.vim.vmomi.client.ext;

/**
 * Sees (and may replace) the result or the error of each invocation.
 */
public interface ResultInterceptor {
   Object handleReturnVal(Object retValue, InvocationContext invocationContext);

   Exception handleSoapFault(Exception exception, InvocationContext invocationContext);

   Exception handleException(Exception e, InvocationContext invocationContext);
}
