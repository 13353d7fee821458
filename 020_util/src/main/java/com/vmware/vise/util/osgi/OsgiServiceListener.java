/*
 * Callback that OsgiServiceDirectory notifies as matching services appear or unregister.
 */
package com.vmware.vise.util.osgi;

public interface OsgiServiceListener {

   public void serviceAdded(Object service);

   /**
    * Called before the directory releases the service with ungetService.
    */
   public void serviceRemoved(Object service);
}
