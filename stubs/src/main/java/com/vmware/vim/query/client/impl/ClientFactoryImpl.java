/*
 * Stand-in for the inventory-service query client library (com.vmware.vim.query.client, outside
 * code that is not published): creates clients that talk HTTP to the service URL, with the
 * time-out of the configuration's HTTP settings.
 */
package com.vmware.vim.query.client.impl;

import com.vmware.vim.query.client.Client;
import com.vmware.vim.query.client.ClientFactory;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.net.URI;

public class ClientFactoryImpl implements ClientFactory {

   @Override
   public Client createClient(URI serviceUri, Configuration configuration) {
      if (serviceUri == null) {
         throw new IllegalArgumentException("The service URI is required");
      }
      int timeoutMs = 0;
      if (configuration != null) {
         HttpClientConfiguration clientConfig = configuration.getClientConfig();
         HttpConfiguration httpConfig =
               clientConfig == null ? null : clientConfig.getHttpConfiguration();
         if (httpConfig != null) {
            timeoutMs = httpConfig.getTimeoutMs();
         }
      }
      return new ClientImpl(serviceUri, timeoutMs);
   }
}
