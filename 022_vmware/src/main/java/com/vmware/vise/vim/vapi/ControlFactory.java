package com.vmware.vise.vim.vapi;

/**
 * Gives the connection control of a vAPI endpoint, by a key of the endpoint (for example its host).
 */
public interface ControlFactory<K> {

   /** The control of the connection to the endpoint of the given key. */
   VapiConnectionControl getControlForEndpoint(K key);
}
