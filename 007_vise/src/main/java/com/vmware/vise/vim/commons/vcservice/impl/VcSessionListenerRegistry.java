/*
 * Keeps a list of VcSessionListener objects and tells each one when a session for a given vcGuid
 * is authenticated. Add and remove change the list under the object lock, while notifyListeners
 * copies the list under that lock and then calls each listener outside it, logging and skipping
 * past any exception a listener throws.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vise.vim.commons.VcSessionListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VcSessionListenerRegistry {
   private static final Log _logger = LogFactory.getLog(VcSessionListenerRegistry.class);

   private List<VcSessionListener> _listeners;

   public synchronized void addListener(VcSessionListener listener) {
      getVcSessionListeners().add(listener);
   }

   public synchronized boolean removeListener(VcSessionListener listener) {
      return getVcSessionListeners().remove(listener);
   }

   public void notifyListeners(String vcGuid) {
      List<VcSessionListener> listeners;
      synchronized (this) {
         // Copying under the lock lets callbacks run without holding it, so a listener may add or
         // remove listeners during notification without breaking the loop.
         listeners = new ArrayList<VcSessionListener>(this.getVcSessionListeners());
      }
      for (VcSessionListener cur : listeners) {
         try {
            cur.sessionAuthenticated(vcGuid);
         } catch (Exception e) {
            // Log the problem and continue
            String logMsg = "Exception thrown by VcSessionListener.sessionAuthenticated.";
            _logger.error(logMsg, e);
         }
      }
   }

   // -------------------
   // Implementation
   // -------------------
   private synchronized List<VcSessionListener> getVcSessionListeners() {
      if (_listeners == null) {
         _listeners = new ArrayList<VcSessionListener>();
      }
      return _listeners;
   }
}
