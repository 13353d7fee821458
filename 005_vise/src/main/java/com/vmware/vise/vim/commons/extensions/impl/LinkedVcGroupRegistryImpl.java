/*
 * Keeps linked VC groups in tag-keyed sets under a single lock, with the ALL-GROUPS set as the
 * master list and a second map from endpoint instance UUID to group. Each mutating method changes
 * the maps inside the lock and copies the listener list and the client id there. It then notifies
 * the listeners outside the lock through notifyListeners, so listener code never runs while the
 * lock is held. Until setClientId is called, events are queued rather than delivered. setClientId
 * may be called once; it sends the queued events with the new client id, and from then on events
 * go out immediately.
 */
package com.vmware.vise.vim.commons.extensions.impl;

import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkedVcGroupRegistryImpl implements LinkedVcGroupRegistry {


   private static final Log _logger = LogFactory.getLog(LinkedVcGroupRegistryImpl.class);


   // Tag used to record all groups in 1 bucket
   private static final String ALL_GROUPS_TAG = "ALL-GROUPS";


   private final Object _lock = new Object();


   /**
    * The ALL-GROUPS bucket is created in the constructor and the other methods call get on it
    * without a null check. Other tag sets are created on demand by addTag and stay in the map even
    * when emptied.
    */
   private final Map<String, Set<LinkedVcGroup>> _vcGroupsByTag = new HashMap<String, Set<LinkedVcGroup>>();


   private final List<LinkedVcGroupRegistryListener> _listeners = new ArrayList<LinkedVcGroupRegistryListener>();


   /**
    * When two groups share an endpoint instance UUID, the later-added group overwrites the entry.
    * removeLinkedVcGroup deletes only the entries that still point at the group being removed.
    */
   private final Map<String, LinkedVcGroup> _vcGroupByServiceUuid = new HashMap<String, LinkedVcGroup>();


   /**
    * Events raised before a client id exists; set to null once setClientId has handed them out.
    */
   private List<LinkedVcGroupRegistryListener.Event> _pendingNotifications = new ArrayList<LinkedVcGroupRegistryListener.Event>();


   private String _clientId;



   /**
    * Create a new registry.
    */
   public LinkedVcGroupRegistryImpl() {
      synchronized (_lock) {
         _vcGroupsByTag.put(ALL_GROUPS_TAG, new HashSet<LinkedVcGroup>());
      }
   }


   /**
    * Set the client UUID of the VC service connection.
    * If events are pending, they are notified synchronously after the client UUID
    * is set, carrying the new client UUID.
    *
    * Throws {@link IllegalArgumentException} if the clientId has already been set.
    * @param clientId
    */
   public void setClientId(String clientId) {
      if (clientId == null) {
         throw new IllegalArgumentException("clientId");
      }
      List<LinkedVcGroupRegistryListener.Event> pendingNotifications = null;
      List<LinkedVcGroupRegistryListener> listenersCopy = null;
      synchronized (_lock) {
         // Rejecting a second call keeps the one-time flush of the queue below from running again.
         if (_clientId != null) {
            throw new IllegalArgumentException("ClientId is already set for this LinkedVcGroupRegistry.");
         }
         _clientId = clientId;
         if (_pendingNotifications == null) {
            return;
         }
         // The queue is copied and cleared inside the lock and delivered outside it. Queued events
         // go to the listeners registered now, not to those registered when each event was raised.
         pendingNotifications = new ArrayList<LinkedVcGroupRegistryListener.Event>(_pendingNotifications);
         listenersCopy = new ArrayList<LinkedVcGroupRegistryListener>(_listeners);
         _pendingNotifications = null;
      }
      for (LinkedVcGroupRegistryListener.Event event : pendingNotifications) {
         // Stamps the id onto each queued event; notifyListeners sees _clientId set and delivers
         // it at once instead of queuing it again.
         event.clientId = clientId;
         notifyListeners(listenersCopy, event);
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean addLinkedVcGroup(LinkedVcGroup vcGroup) {
      if (vcGroup == null) {
         throw new IllegalArgumentException("group");
      }

      List<LinkedVcGroupRegistryListener> listenersCopy = null;
      String clientIdCopy = null;
      synchronized (_lock) {
         // Set.add returns false for a group already present (by equals/hashCode). A duplicate is
         // then neither indexed, logged nor announced, and the method returns false.
         if (_vcGroupsByTag.get(ALL_GROUPS_TAG).add(vcGroup)) {
            for (ServiceEndpointEx endpoint : vcGroup.getServiceEndPoints()) {
               _vcGroupByServiceUuid.put(endpoint.instanceUuid, vcGroup);
            }
            listenersCopy = new LinkedList<LinkedVcGroupRegistryListener>();
            listenersCopy.addAll(_listeners);

            logEndpointsAndMismatches(vcGroup);
         }
         clientIdCopy = _clientId;
      }
      if (listenersCopy != null) {
         // Add and remove events carry an empty tag; only addTag and removeTag pass a real tag.
         notifyListeners(listenersCopy,
               new LinkedVcGroupRegistryListener.Event(
                  vcGroup,
                  "",
                  clientIdCopy,
                  LinkedVcGroupRegistryListener.Event.GroupOp.add));
         return true;
      }
      return false;
   }


   /**
    * Logs the group's endpoints, then warns about each endpoint whose VC GUID matches no service
    * GUID in the group. For example, endpoints with GUIDs A and B and services with only A give a
    * warning listing B's endpoint. Each endpoint is checked by a linear scan of the services.
    */
   private static void logEndpointsAndMismatches(LinkedVcGroup group) {
      ServiceEndpointEx[] endPoints = group.getServiceEndPoints();
      _logger.info("Added a linked VC group to registry. Endpoints: "
            + VcServiceUtil.getInfoAboutEndpoints(endPoints));

      Collection<VcService> knownServices = group.getVcServices();
      // log any endpoints with missing services     
      List<ServiceEndpointEx> missingEndPoints = null;
      for (ServiceEndpointEx ep : endPoints) {
         String vcGuid = ep.getVcGuid();
         boolean wasFound = false;
         for (VcService service : knownServices) {
            if (ObjectUtil.objectsEqual(vcGuid, service.getServiceGuid())) {
               wasFound = true;
               break;
            }
         }
         if (!wasFound) {
            if (missingEndPoints == null) {
               // The list is created only when the first unmatched endpoint appears, so the
               // warning is skipped when all endpoints match.
               missingEndPoints = new ArrayList<ServiceEndpointEx>(10);
            }
            missingEndPoints.add(ep);
         }
      }

      if (missingEndPoints != null) {
         _logger.warn("Endpoints without a corresponding VcService: " +
               VcServiceUtil.getInfoAboutEndpoints(missingEndPoints));
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void addLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener");
      }
      synchronized (_lock) {
         _listeners.add(listener);
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public LinkedVcGroup[] getLinkedVcGroups() {
      synchronized (_lock) {
         // Returns a snapshot array; later registry changes do not affect it.
         return _vcGroupsByTag.get(ALL_GROUPS_TAG).toArray(new LinkedVcGroup[0]);
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public LinkedVcGroup[] getLinkedVcGroupsByTag(String tag) {
      if (StringUtil.isNullOrEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      // An unknown tag yields an empty array, never null.
      LinkedVcGroup[] prototype = new LinkedVcGroup[0];
      synchronized (_lock) {
         Set<LinkedVcGroup> vcGroups = _vcGroupsByTag.get(tag);
         if (vcGroups != null) {
            return vcGroups.toArray(prototype);
         }
         return prototype;
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean removeLinkedVcGroup(LinkedVcGroup vcGroup) {
      if (vcGroup == null) {
         throw new IllegalArgumentException("group");
      }

      List<LinkedVcGroupRegistryListener> listenersCopy = null;
      String clientIdCopy = null;
      synchronized (_lock) {
         if (_vcGroupsByTag.get(ALL_GROUPS_TAG).remove(vcGroup)) {
            // Takes the group out of every tag set, so no tag keeps a reference to an unregistered
            // group.
            for (String tag : _vcGroupsByTag.keySet()) {
               _vcGroupsByTag.get(tag).remove(vcGroup);
            }
            for (ServiceEndpointEx endpoint : vcGroup.getServiceEndPoints()) {
               // Only unmaps UUIDs still owned by this group, leaving entries that a later group
               // with the same endpoint took over.
               if (vcGroup.equals(_vcGroupByServiceUuid.get(endpoint.instanceUuid))) {
                  _vcGroupByServiceUuid.remove(endpoint.instanceUuid);
               }
            }
            listenersCopy = new LinkedList<LinkedVcGroupRegistryListener>();
            listenersCopy.addAll(_listeners);
         }
         clientIdCopy = _clientId;
      }
      if (listenersCopy != null) {
         notifyListeners(listenersCopy,
               new LinkedVcGroupRegistryListener.Event(
                  vcGroup,
                  "",
                  clientIdCopy,
                  LinkedVcGroupRegistryListener.Event.GroupOp.remove));
         return true;
      }
      return false;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void removeLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener");
      }
      synchronized (_lock) {
         _listeners.remove(listener);
      }
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public LinkedVcGroup getLinkedGroupByServiceUuid(String endpointId) {
      if (endpointId == null) {
         throw new IllegalArgumentException("serviceGuid");
      }
      LinkedVcGroup result = null;
      synchronized (_lock) {
         // Null when no registered group has an endpoint with this instance UUID.
         result = _vcGroupByServiceUuid.get(endpointId);
      }
      return result;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean addTag(LinkedVcGroup vcGroup, String tag) {
      if (vcGroup == null) {
         throw new IllegalArgumentException("group");
      }
      if (StringUtil.isNullOrEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      List<LinkedVcGroupRegistryListener> listenersCopy = null;
      String clientIdCopy = null;
      synchronized (_lock) {
         // just to check that it's there
         if (!_vcGroupsByTag.get(ALL_GROUPS_TAG).contains(vcGroup)) {
            // Unlike removeTag, an unregistered group is an error here rather than a false return.
            throw new IllegalArgumentException("group not found in registry");
         }
         if (_vcGroupsByTag.get(tag) == null) {
            _vcGroupsByTag.put(tag, new HashSet<LinkedVcGroup>());
         }
         if (_vcGroupsByTag.get(tag).add(vcGroup)) {
            listenersCopy = new LinkedList<LinkedVcGroupRegistryListener>();
            listenersCopy.addAll(_listeners);
         }
         clientIdCopy = _clientId;
      }
      if (listenersCopy != null) {
         notifyListeners(listenersCopy,
               new LinkedVcGroupRegistryListener.Event(
                  vcGroup,
                  tag,
                  clientIdCopy,
                  LinkedVcGroupRegistryListener.Event.GroupOp.addTag));
         return true;
      }
      return false;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public boolean removeTag(LinkedVcGroup vcGroup, String tag) {
      if (vcGroup == null) {
         throw new IllegalArgumentException("group");
      }
      if (StringUtil.isNullOrEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      List<LinkedVcGroupRegistryListener> listenersCopy = null;
      String clientIdCopy = null;
      synchronized (_lock) {
         // just to check that it's there
         if (_vcGroupsByTag.get(tag) == null) {
            return false;
         }
         if (_vcGroupsByTag.get(tag).remove(vcGroup)) {
            listenersCopy = new LinkedList<LinkedVcGroupRegistryListener>();
            listenersCopy.addAll(_listeners);
         }
         clientIdCopy = _clientId;
      }
      if (listenersCopy != null) {
         notifyListeners(listenersCopy,
               new LinkedVcGroupRegistryListener.Event(
                  vcGroup,
                  tag,
                  clientIdCopy,
                  LinkedVcGroupRegistryListener.Event.GroupOp.removeTag));
         return true;
      }
      return false;
   }


   /**
    * {@inheritDoc}
    */
   @Override
   public StartupGroupUtils getUtils() {
      // Returns a new wrapper around this registry on every call.
      return new UtilsImpl(this);
   }


   /**
    * If no client id is set yet, the event is queued and the passed listener list is dropped;
    * setClientId later delivers it to the listeners it copies then. Otherwise the current id is
    * stamped on the event and each listener is called in turn. An exception from one listener is
    * logged and does not stop the rest.
    */
   private void notifyListeners(List<LinkedVcGroupRegistryListener> listeners,
         LinkedVcGroupRegistryListener.Event event) {
      assert listeners != null;
      assert event != null;

      synchronized (_lock) {
         if (_clientId == null) {
            _pendingNotifications.add(event);
            return;
         }
         event.clientId = _clientId;
      }

      for (LinkedVcGroupRegistryListener listener : listeners) {
         try {
            listener.onGroupEvent(event);
         } catch (Exception ex) {
            _logger.error("Uncaught exception in linked vc group event listener: ", ex);
         }
      }
   }


}
