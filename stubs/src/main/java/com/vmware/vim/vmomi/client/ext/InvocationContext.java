// Stands in for the management server's client binding (outside code): the context of one invocation.
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.types.ManagedMethod;

/**
 * One call of a stub method: what is called, on what, and objects the hooks keep for it.
 */
public interface InvocationContext {
   ProtocolBinding getBinding();

   ManagedMethod getMethod();

   ManagedObjectReference getMoRef();

   Object[] getArguments();

   RequestContext getStubRequestContext();

   Object getInvocationContextObject(String key);

   void putInvocationContextObject(String key, Object value);
}
