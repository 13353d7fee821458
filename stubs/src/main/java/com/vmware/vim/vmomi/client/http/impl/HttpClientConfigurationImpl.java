// Stands in for the management server's client binding (outside code): the settings of an HTTP client.
package com.vmware.vim.vmomi.client.http.impl;

import java.util.concurrent.ExecutorService;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ServerEndpointProvider;

/**
 * Plain holder of the client settings.
 */
public class HttpClientConfigurationImpl implements HttpClientConfiguration {
   private ExecutorService _executor;
   private HttpConfiguration _httpConfiguration = new HttpConfigurationImpl();
   private InvocationInterceptor _invocationInterceptor;
   private RequestContextProvider _requestContextProvider;
   private ResultInterceptor _resultInterceptor;
   private RequestRetryCallback _requestRetryCallback;
   private ServerEndpointProvider _serverEndpointProvider;

   public ExecutorService getExecutor() {
      return _executor;
   }

   public void setExecutor(ExecutorService executor) {
      _executor = executor;
   }

   public HttpConfiguration getHttpConfiguration() {
      return _httpConfiguration;
   }

   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      _httpConfiguration = httpConfiguration;
   }

   public InvocationInterceptor getInvocationInterceptor() {
      return _invocationInterceptor;
   }

   public void setInvocationInterceptor(InvocationInterceptor interceptor) {
      _invocationInterceptor = interceptor;
   }

   public RequestContextProvider getRequestContextProvider() {
      return _requestContextProvider;
   }

   public void setRequestContextProvider(RequestContextProvider provider) {
      _requestContextProvider = provider;
   }

   public ResultInterceptor getResulInterceptor() {
      return _resultInterceptor;
   }

   public void setResultInterceptor(ResultInterceptor interceptor) {
      _resultInterceptor = interceptor;
   }

   public RequestRetryCallback getRequestRetryCallback() {
      return _requestRetryCallback;
   }

   public void setRequestRetryCallback(RequestRetryCallback callback) {
      _requestRetryCallback = callback;
   }

   public ServerEndpointProvider getServerEndpointProvider() {
      return _serverEndpointProvider;
   }

   public void setServerEndpointProvider(ServerEndpointProvider provider) {
      _serverEndpointProvider = provider;
   }
}
