// Stands in for the management server's client binding (outside code): the settings of an HTTP client.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpClientConfigurationImpl;

/**
 * Client settings with the HTTP connection settings.
 */
public interface HttpClientConfiguration extends ClientConfiguration {
   HttpConfiguration getHttpConfiguration();

   void setHttpConfiguration(HttpConfiguration httpConfiguration);

   ServerEndpointProvider getServerEndpointProvider();

   void setServerEndpointProvider(ServerEndpointProvider provider);

   class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfigurationImpl();
      }
   }
}
