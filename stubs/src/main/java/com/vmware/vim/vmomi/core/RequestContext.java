// Stands in for the management server's client binding (outside code): the context sent with a request.
package com.vmware.vim.vmomi.core;

/**
 * Named values sent with each request of a stub (e.g. the operation id).
 */
public interface RequestContext extends Cloneable {
   Object get(String key);

   Object put(String key, Object value);

   Object remove(String key);

   java.util.Set<String> keySet();

   RequestContext clone();
}
