package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

/**
 * Creates stubs with a given class loader as the thread's context class loader, so the binding
 * finds the classes of that loader.
 */
public class VmomiClientHelper {

   public static <T extends ManagedObject> T createStub(Client client, Class<T> type,
         ManagedObjectReference moref, ClassLoader classLoader) {
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(classLoader);
      try {
         return client.createStub(type, moref);
      } finally {
         thread.setContextClassLoader(previous);
      }
   }
}
