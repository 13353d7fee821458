// Stands in for the management server's client binding (outside code): the settings of a client.
package com.vmware.vim.vmomi.client;

import java.util.concurrent.ExecutorService;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

/**
 * The hooks and executor a client uses for its invocations.
 */
public interface ClientConfiguration {
   ExecutorService getExecutor();

   void setExecutor(ExecutorService executor);

   InvocationInterceptor getInvocationInterceptor();

   void setInvocationInterceptor(InvocationInterceptor interceptor);

   RequestContextProvider getRequestContextProvider();

   void setRequestContextProvider(RequestContextProvider provider);

   ResultInterceptor getResulInterceptor();

   void setResultInterceptor(ResultInterceptor interceptor);

   RequestRetryCallback getRequestRetryCallback();

   void setRequestRetryCallback(RequestRetryCallback callback);
}
