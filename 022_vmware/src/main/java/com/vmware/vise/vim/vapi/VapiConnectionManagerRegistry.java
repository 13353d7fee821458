package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vise.security.UserSessionListener;

/**
 * Connection managers of several vAPI endpoints of one kind, found by a key of the object they
 * serve (for example its host).
 */
public interface VapiConnectionManagerRegistry<K> extends UserSessionListener {

   /** A stub of the given service on the endpoint of the given object, null if none is known. */
   <C extends Service> C getService(Class<C> serviceType, K objectId);

   /** The connection manager of the endpoint of the given object, null if none is known. */
   VapiConnectionManager getConnectionManager(K objectId);
}
