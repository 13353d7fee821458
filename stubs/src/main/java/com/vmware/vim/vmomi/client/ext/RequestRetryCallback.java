// Stands in for the management server's client binding (outside code): the retry decision of a failed invocation.
package com.vmware.vim.vmomi.client.ext;

/**
 * Tells whether a failed invocation is tried again.
 */
public interface RequestRetryCallback {
   boolean retry(Exception exception, InvocationContext invocationContext, int retryCount);
}
