/*
 * Keeps an in-memory registry of LinkedVcGroup objects, indexed by tag and by service endpoint
 * instanceUuid, and tells registered listeners of each change. The maps and the listener list are
 * guarded by the single _lock object. Each mutator changes state and copies the listener list
 * under that lock, then builds an event and hands it to notifyListeners outside the lock. Until
 * setHttpSession is called, events are queued instead of delivered; setting the session, which may
 * happen only once, replays the queue with that session attached. A nested StartupGroupUtils view
 * stores startup groups under a fixed tag of this same registry.
 */
package com.vmware.vise.vim.commons.extensions.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread safe implementation for LinkedVcGroupRegistry.
 */
public class LinkedVcGroupRegistryImpl implements LinkedVcGroupRegistry {

   private static final Log _logger = LogFactory.getLog(
         LinkedVcGroupRegistryImpl.class);

   /**
    * Reserved key whose set holds every registered group; membership here decides whether a group
    * is in the registry at all, and addTag and removeLinkedVcGroup keep other tag sets limited to
    * groups found here.
    */
   private static final String ALL_GROUPS_TAG = "ALL-GROUPS";

   private final Object _lock = new Object();

   private final Map<String, Set<LinkedVcGroup>> _vcGroupsByTag =
         new HashMap<String, Set<LinkedVcGroup>>();

   private final List<LinkedVcGroupRegistryListener> _listeners =
         new ArrayList<LinkedVcGroupRegistryListener>();

   /**
    * Maps each endpoint instanceUuid to the group that owns it; when two groups list the same
    * uuid, the one added later overwrites the earlier entry.
    */
   private final Map<String, LinkedVcGroup> _vcGroupByServiceUuid =
         new HashMap<String, LinkedVcGroup>();

   // Locked by _lock
   private List<LinkedVcGroupRegistryListener.Event> _pendingNotifications =
         new ArrayList<LinkedVcGroupRegistryListener.Event>();

   // Locked by _lock
   private HttpSession _session;

   public LinkedVcGroupRegistryImpl() {
      synchronized (_lock) {
         /*
          *  The ALL_GROUPS_TAG tag is reserved. This set contains
          *  an union of all groups for convenience.
          */
         _vcGroupsByTag.put(ALL_GROUPS_TAG, new HashSet<LinkedVcGroup>());
      }
   }

   /**
    * Accepts a session only once: a second call throws, even with the same session. Queued events
    * are copied and the queue set to null under the lock, then delivered outside it to the
    * listeners registered at this moment, not to those present when each event was raised.
    */
   public void setHttpSession(HttpSession session){
      if (session == null) {
         throw new IllegalArgumentException("session");
      }

      List<LinkedVcGroupRegistryListener.Event> pending = null;
      List<LinkedVcGroupRegistryListener> listeners = null;
      synchronized (_lock) {
         if (_session != null) {
            throw new IllegalArgumentException(
                  "Session is already set for this LinkedVcGroupRegistry.");
         }

         _session = session;

         if (_pendingNotifications == null) {
            return;
         }

         // Fire the notifications saved in the queue
         pending = new ArrayList<LinkedVcGroupRegistryListener.Event>(
               _pendingNotifications);
         listeners = new ArrayList<LinkedVcGroupRegistryListener>(_listeners);
         _pendingNotifications = null;
      }

      // Because _session is now set, notifyListeners delivers each event directly instead of
      // queuing it again.
      for (LinkedVcGroupRegistryListener.Event event : pending) {
         event.session = _session;
         notifyListeners(listeners, event);
      }
   }

   /**
    * The Set add doubles as the duplicate check, so an equal group already registered returns
    * false with no event. On success each endpoint uuid is mapped to this group and an add event
    * with an empty tag is fired.
    */
   @Override
   public boolean addLinkedVcGroup(LinkedVcGroup group) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      HttpSession session = null;
      synchronized (_lock) {

         // check if parameter group is already in registry
         if (_vcGroupsByTag.get(ALL_GROUPS_TAG).add(group)) {
            // build a cache with all service endpoints
            ServiceEndpointEx[] serviceEndPoints = group.getServiceEndPoints();
            for (ServiceDirectory.ServiceEndpoint serviceEndPoint : serviceEndPoints) {
               _vcGroupByServiceUuid.put(serviceEndPoint.instanceUuid, group);
            }
            // Copying the listeners inside the lock lets delivery run outside it, so listeners
            // added or removed meanwhile cannot disturb the iteration.
            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);
         }
         session = _session;
      }

      if (listeners != null) {
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(
                     group,
                     "",
                     session,
                     LinkedVcGroupRegistryListener.Event.GroupOp.add);
         notifyListeners(listeners, event);
         return true;
      }

      return false;
   }

   @Override
   public void addLinkedVcGroupRegistryListener(
         LinkedVcGroupRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener");
      }

      synchronized (_lock) {
         // Backed by an ArrayList, so adding the same listener twice makes it receive each event
         // twice, and one remove drops only one copy.
         _listeners.add(listener);
      }
   }

   @Override
   public LinkedVcGroup[] getLinkedVcGroups() {
      synchronized (_lock) {
         // Returns a new array, so callers can keep it while the registry changes.
         return _vcGroupsByTag.get(ALL_GROUPS_TAG).toArray(new LinkedVcGroup[0]);
      }
   }

   @Override
   public LinkedVcGroup[] getLinkedVcGroupsByTag(String tag) {
      if (StringUtil.isNullOrEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      // An unknown tag yields an empty array rather than null; asking for ALL-GROUPS gives every
      // registered group.
      LinkedVcGroup[] result = new LinkedVcGroup[0];

      synchronized (_lock) {
         Set<LinkedVcGroup> groups = _vcGroupsByTag.get(tag);
         if (groups != null) {
            result = groups.toArray(result);
         }
      }

      return result;
   }

   /**
    * Drops the group from every tag set, including the startup tag, before firing a remove event
    * with an empty tag; an unregistered group returns false with no event.
    */
   @Override
   public boolean removeLinkedVcGroup(LinkedVcGroup group) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      HttpSession session;
      synchronized (_lock) {
         if (_vcGroupsByTag.get(ALL_GROUPS_TAG).remove(group)) {
            // remove from all tags
            for (String tag : _vcGroupsByTag.keySet()) {
               _vcGroupsByTag.get(tag).remove(group);
            }

            // remove from the cache
            ServiceEndpointEx[] serviceEndPoints = group.getServiceEndPoints();
            for (ServiceDirectory.ServiceEndpoint serviceEndPoint: serviceEndPoints) {
               // Only entries still pointing at this group are removed: if group A and later group
               // B both list uuid u, u maps to B, and removing A leaves u mapped to B.
               if (group.equals(_vcGroupByServiceUuid.get(serviceEndPoint.instanceUuid))) {
                  _vcGroupByServiceUuid.remove(serviceEndPoint.instanceUuid);
               }
            }
            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);
         }
         session = _session;
      }

      if (listeners != null) {
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(
                     group,
                     "",
                     session,
                     LinkedVcGroupRegistryListener.Event.GroupOp.remove);
         notifyListeners(listeners, event);
         return true;
      }

      return false;
   }

   @Override
   public void removeLinkedVcGroupRegistryListener(
         LinkedVcGroupRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener");
      }

      synchronized (_lock) {
         _listeners.remove(listener);
      }
   }

   /**
    * When the registry holds exactly one group and it is a host client, that group is returned for
    * any uuid, even null; otherwise a null uuid throws and an unknown uuid gives null. The group
    * list and the uuid lookup take the lock separately.
    */
   @Override
   public LinkedVcGroup getLinkedGroupByServiceUuid(String serviceUuid) {
      LinkedVcGroup[] vcGroups = getLinkedVcGroups();
      if (vcGroups.length == 1 && vcGroups[0].isHostClient()) {
         return vcGroups[0];
      }
      if (serviceUuid == null) {
         throw new IllegalArgumentException("serviceGuid");
      }

      LinkedVcGroup vcGroup = null;
      synchronized (_lock) {
         vcGroup = _vcGroupByServiceUuid.get(serviceUuid);
      }

      return vcGroup;
   }

   /**
    * True only when exactly one group is registered and that group reports itself as a host
    * client.
    */
   @Override
   public boolean isHostClient(){
      LinkedVcGroup[] vcGroups = getLinkedVcGroups();

      if (vcGroups.length == 1 && vcGroups[0].isHostClient()){
         return true;
      }
      return false;
   }

   /**
    * The group must already be registered or this throws; a tag's set is created on first use.
    * Returns false with no event when the group already carries the tag.
    */
   @Override
   public boolean addTag(LinkedVcGroup group, String tag) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }

      if (StringUtil.isNullOrEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      HttpSession session;
      synchronized (_lock) {
         if (!_vcGroupsByTag.get(ALL_GROUPS_TAG).contains(group)) {
            throw new IllegalArgumentException("group not found in registry");
         }

         if(_vcGroupsByTag.get(tag) == null) {
            // this is a new tag
            _vcGroupsByTag.put(tag, new HashSet<LinkedVcGroup>());
         }

         if (_vcGroupsByTag.get(tag).add(group)) {
            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);
         }
         session = _session;
      }

      if (listeners != null) {
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(
                     group,
                     tag,
                     session,
                     LinkedVcGroupRegistryListener.Event.GroupOp.addTag);
         notifyListeners(listeners, event);
         return true;
      }

      return false;
   }

   /**
    * An unknown tag, or a group not carrying it, returns false without an event; a tag set left
    * empty stays in the map.
    */
   @Override
   public boolean removeTag(LinkedVcGroup group, String tag) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }

      if (StringUtil.isNullOrEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      HttpSession session;
      synchronized (_lock) {
         if (_vcGroupsByTag.get(tag) == null) {
            return false;
         }

         if (_vcGroupsByTag.get(tag).remove(group)) {
            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);
         }
         session = _session;
      }

      if (listeners != null) {
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(
                     group,
                     tag,
                     session,
                     LinkedVcGroupRegistryListener.Event.GroupOp.removeTag);
         notifyListeners(listeners, event);
         return true;
      }

      return false;
   }

   /**
    * Returns a fresh UtilsImpl on each call; all instances work on this registry's shared state.
    */
   @Override
   public StartupGroupUtils getUtils() {
      return new UtilsImpl();
   }


   /**
    * With no session set yet, the event is queued and the listener copy passed in is discarded,
    * since setHttpSession later delivers it with its own copy. Otherwise the event gets the
    * session and listeners are called in list order; an exception from one is logged and neither
    * stops the others nor reaches the caller.
    */
   private void notifyListeners(List<LinkedVcGroupRegistryListener> listeners,
         LinkedVcGroupRegistryListener.Event event){
      assert listeners != null;
      assert event != null;

      synchronized (_lock) {
         if (_session == null) {
            _pendingNotifications.add(event);
            return;
         }
         event.session = _session;
      }

      for (LinkedVcGroupRegistryListener listener : listeners) {
         try {
            listener.onGroupEvent(event);
         } catch (Exception e) {
            _logger.error("Uncaught exception in linked vc group event listener: ", e);
         }
      }
   }

   /**
    * Treats startup groups as ordinary registry groups that also carry STARTUP_GROUP_TAG.
    */
   private class UtilsImpl implements StartupGroupUtils {

      private static final String STARTUP_GROUP_TAG = "STARTUP-GROUPS";

      /**
       * The result of addLinkedVcGroup is ignored, so an already registered group still gets the
       * tag. The return value is true only when the tag was newly added, so a second call for the
       * same group returns false.
       */
      @Override
      public boolean addStartupLinkedVcGroup(LinkedVcGroup linkedVcGroup) {
         if (linkedVcGroup == null) {
            throw new IllegalArgumentException("group");
         }

         addLinkedVcGroup(linkedVcGroup);
         return addTag(linkedVcGroup, STARTUP_GROUP_TAG);
      }

      @Override
      public LinkedVcGroup[] getStartupLinkedVcGroups() {
         return getLinkedVcGroupsByTag(STARTUP_GROUP_TAG);
      }

      /**
       * Removes the group from the whole registry, not just from the startup tag.
       */
      @Override
      public boolean removeStartupLinkedVcGroup(LinkedVcGroup linkedVcGroup) {
         if (linkedVcGroup == null) {
            throw new IllegalArgumentException("group");
         }

         return removeLinkedVcGroup(linkedVcGroup);
      }
   }

}
