package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vise.vim.commons.VcSessionListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Event dispatching mechanism for VcSessionListeners.
 */
public class VcSessionListenerRegistry {
    private static final Log _logger = LogFactory.getLog(VcSessionListenerRegistry.class);

    /**
     * The list is created on first access through getVcSessionListeners. Duplicates are allowed,
     * so a listener added twice is notified twice.
     */
    private List<VcSessionListener> _listeners;

    /**
     * Adds a VcSessionListener.
     * 
     * @param listener
     *            Listener to add.
     */
    synchronized public void addListener(VcSessionListener listener) {
        getVcSessionListeners().add(listener);
    }

    /**
     * Removes a VcSessionListener.
     * 
     * @param listener
     *            Listener to remove.
     */
    synchronized public boolean removeListener(VcSessionListener listener) {
        // Only the first occurrence is removed. The result is false when the listener was not
        // registered.
        return getVcSessionListeners().remove(listener);
    }

    /**
     * Notifies listeners of new session.
     * 
     * @param vcGuid
     *            VC guid of VC service on which new session was created.
     */
    public void notifyListeners(String vcGuid) {
        // Create defensive copy of list, and release lock before dispatching event.
        List<VcSessionListener> listeners;
        // Dispatch iterates over this copy, so listeners added or removed during notification do
        // not change the current round.
        synchronized (this) {
            listeners = new ArrayList<VcSessionListener>(getVcSessionListeners());
        }

        for (VcSessionListener vcSessionListener : listeners) {
            // A listener that throws is logged, and the remaining listeners are still notified.
            try {
                vcSessionListener.sessionAuthenticated(vcGuid);
            } catch (Exception ex) {
                // TODO i18n
                _logger.error("Exception thrown by VcSessionListener.sessionAuthenticated.", ex);
            }
        }
    }

    /**
     * This is synchronized like add and remove, so the list is created only once.
     */
    synchronized private List<VcSessionListener> getVcSessionListeners() {
        if (_listeners == null) {
            _listeners = new ArrayList<VcSessionListener>();
        }

        return _listeners;
    }
}
