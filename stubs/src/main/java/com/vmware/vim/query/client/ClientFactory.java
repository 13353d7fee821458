/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): creates clients.
 */
package com.vmware.vim.query.client;

import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;

public interface ClientFactory {

   /** The settings of a new client. */
   interface Configuration {
      HttpClientConfiguration getClientConfig();

      /** @return the VMODL version class, or null for the newest */
      Class<?> getVersion();

      /** @return the authentication strategy, or null for the default */
      AuthenticationStrategy getAuthenticationStrategy();
   }

   Client createClient(URI serviceUri, Configuration configuration);
}
