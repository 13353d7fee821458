/*
 * Keeps, for one session's linked group registry, the groups that hold at least one service whose
 * version VersionAnalyzer reports as before RISE. The adapter only asks whether any such group is
 * currently held. forSession registers the listener before it reads the existing groups, so no
 * event is missed. A side set records groups removed during that replay, so the replay does not
 * add them back.
 */
package com.vmware.vise.data.adapters.core.mixfed;

import com.vmware.cis.data.internal.adapters.federation.VersionAnalyzer;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The only purpose of this class is to find whether legacy nodes are present or not.
 *
 */
final class MixedFederationInventoryServiceTracker implements LinkedVcGroupRegistryListener {
    public static MixedFederationInventoryServiceTracker forSession(String sessionId) {
        assert sessionId != null;

        // The listener is registered before the existing groups are listed, so a change made
        // during the listing still arrives as an event.
        LinkedVcGroupRegistry registry = VimSessionUtil.getLinkedVcGroupRegistryByClientId(sessionId);
        // register for future group/node change events
        MixedFederationInventoryServiceTracker listener = new MixedFederationInventoryServiceTracker();
        registry.addLinkedVcGroupRegistryListener(listener);
        // add groups/nodes from the past
        LinkedVcGroup[] groups = registry.getLinkedVcGroups();
        for (LinkedVcGroup group : groups) {
            // The lock is taken per group, so events can run between groups but not between the
            // check and the add.
            synchronized (listener) {
                if (!listener._removedDuringReplay.contains(group)) {
                    listener.onAddVcGroup(group);
                }
            }
        }
        synchronized (listener) {
            // After the replay, removals are no longer recorded.
            listener._removedDuringReplay = null;
        }
        return listener;
    }

    /**
     * Used as a concurrent set; noInventoryServices reads it without taking the lock.
     */
    private final ConcurrentMap<LinkedVcGroup, LinkedVcGroup> _vcGroupByVcGroup = new ConcurrentHashMap<>();

    /**
     * Groups removed while existing groups are still being read; guarded by this, null afterwards.
     */
    private Set<LinkedVcGroup> _removedDuringReplay = new HashSet<>();

    public boolean noInventoryServices() {
        return _vcGroupByVcGroup.isEmpty();
    }

    @Override
    public synchronized void onGroupEvent(Event event) {
        assert event != null;

        if (Event.GroupOp.add.equals(event.operation)) {
            if (_removedDuringReplay != null) {
                // A group that is re-added is no longer blocked from the replay; the add is
                // idempotent through putIfAbsent.
                _removedDuringReplay.remove(event.group);
            }
            onAddVcGroup(event.group);
        } else if (Event.GroupOp.remove.equals(event.operation)) {
            if (_removedDuringReplay != null) {
                _removedDuringReplay.add(event.group);
            }
            onRemoveVcGroup(event.group);
        }
    }

    private void onAddVcGroup(LinkedVcGroup group) {
        assert group != null;
        if (hasInventoryServices(group)) {
            // Groups with no matching service are never stored.
            _vcGroupByVcGroup.putIfAbsent(group, group);
        }
    }

    private void onRemoveVcGroup(LinkedVcGroup group) {
        assert group != null;
        _vcGroupByVcGroup.remove(group);
    }

    @SuppressWarnings("unchecked")
    private boolean hasInventoryServices(LinkedVcGroup linkedVcGroup) {
        assert linkedVcGroup != null;

        // The raw cast treats every element of getVcServices as a VcService.
        for (VcService vcService : (Collection<VcService>) (Collection) linkedVcGroup.getVcServices()) {
            if (hasInventoryService(vcService)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasInventoryService(VcService vcService) {
        assert vcService != null;

        String version = vcService.getServiceVersion();
        return VersionAnalyzer.isVersionBeforeRise(version);
    }
}
