// Stands in for the management server's client binding (outside code): the servers that answer
// in this process, in place of the remote ones this build has no transport to.
package com.vmware.vim.vmomi.client.impl;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.RequestContext;

/**
 * The in-process servers, each found by the address a client was made for. A client whose
 * address no server takes keeps failing with a ConnectionException.
 */
public final class LocalServers {

   /** A server that answers the calls of the clients of its address. */
   public interface Server {
      /**
       * Answers a call of a method on an object of the server, or throws the fault the server
       * reports. The context is the one the client's request-context provider gave, or null.
       */
      Object call(LocalClient client, ManagedObjectReference mor, Method method, Object[] args,
            RequestContext context) throws Exception;
   }

   /** Gives the server of an address, or null when it serves none there. */
   public interface Locator {
      Server find(URI uri);
   }

   private static final List<Locator> LOCATORS = new CopyOnWriteArrayList<Locator>();

   static {
      register(InMemoryVc.LOCATOR);
      register(InMemoryLookupService.LOCATOR);
      register(new com.vmware.vim.binding.sso.admin.InMemorySsoAdminServer());
   }

   private LocalServers() {
   }

   /** Adds a locator; the ones added first are asked first. */
   public static void register(Locator locator) {
      LOCATORS.add(locator);
   }

   static Server find(URI uri) {
      if (uri == null) {
         return null;
      }
      for (Locator locator : LOCATORS) {
         Server server = locator.find(uri);
         if (server != null) {
            return server;
         }
      }
      return null;
   }
}
