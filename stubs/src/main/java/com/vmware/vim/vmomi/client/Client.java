// Stands in for the management server's client binding (outside code): the client of one server.
package com.vmware.vim.vmomi.client;

import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.http.impl.HttpClientConfigurationImpl;
import com.vmware.vim.vmomi.client.impl.LocalClient;
import com.vmware.vim.vmomi.core.types.VmodlContext;

/**
 * A client of one server: it creates stubs of the server's managed objects.
 */
public interface Client {

   <T extends ManagedObject> T createStub(Class<T> expectedType, ManagedObjectReference mor);

   <T extends ManagedObject> T createStub(Class<T> expectedType, String serviceId);

   <T extends ManagedObject> T createServiceStub(Class<T> expectedType);

   ProtocolBinding getBinding();

   void shutdown();

   /**
    * Creates clients. This stand-in has no transport to a server: the stubs of its clients call
    * the in-process server of their address (LocalServers), or fail with a ConnectionException.
    */
   class Factory {
      public static Client createClient(URI uri, Class<?> version, ClientConfiguration config) {
         return new LocalClient(uri, version, config);
      }

      public static Client createClient(URI uri, Class<?> version, Executor executor) {
         ClientConfiguration config = new HttpClientConfigurationImpl();
         if (executor instanceof ExecutorService) {
            config.setExecutor((ExecutorService) executor);
         }
         return new LocalClient(uri, version, config);
      }

      public static Client createClient(URI uri, Class<?> version, VmodlContext context,
            ClientConfiguration config) {
         return new LocalClient(uri, version, config);
      }
   }
}
