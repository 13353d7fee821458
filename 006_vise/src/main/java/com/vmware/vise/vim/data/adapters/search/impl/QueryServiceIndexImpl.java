package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.cis.data.internal.adapters.federation.VersionAnalyzer;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceFactory;
import com.vmware.vise.search.transport.QueryServiceIndex;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VcSessionListener;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceDirectory;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;
import com.vmware.vise.vim.security.sso.SsoService;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.collections.Factory;
import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the creation/removal of {@link QueryService} instances.
 *
 */
public final class QueryServiceIndexImpl implements QueryServiceIndex,
LinkedVcGroupRegistryListener,
UserSessionListener,
VcServiceDirectory {
   /**
    * All per-session state here (query map, extension map, filter) is guarded by the single lock
    * returned for QUERY_SERVICE_INDEX_SYNC. The private getters read it without locking, so
    * callers must already hold that lock.
    */
   private static final Log _logger = LogFactory.getLog(QueryServiceIndexImpl.class);
   private static final String EXTENSION_VC_SERVICE_MAP = "extensionVcServiceMap";
   private static final String QUERY_SERVICE_INDEX_SYNC = "queryServiceIndexSync";
   static final String QUERY_SERVICE_BY_VC_GROUP_MAP = "queryServiceByVcGroupMap";
   static final String QUERY_SERVICE_VC_FILTER = "queryServiceVcFilter";
   static final VcFilter ACCEPT_ALL_VC_FILTER = new AcceptAllVcFilter();
   static final VcFilter PRE_RISE_VC_FILTER = new PreRiseVcFilter();

   private final QueryServiceFactory _queryServiceFactory;
   private final VcAwareSharedHttpConfigPool _sharedHttpConfigPool;
   private final SsoService _ssoService;


   public QueryServiceIndexImpl(QueryServiceFactory queryServiceFactory,
         VcAwareSharedHttpConfigPool sharedHttpConfigPool, SsoService ssoService) {
      _queryServiceFactory = queryServiceFactory;
      _sharedHttpConfigPool = sharedHttpConfigPool ;
      _ssoService = ssoService;
   }

   /**
    * Returns the default (startup) query services for the Linked VC groups
    * registered in the current session. There will be one query service for
    * each Linked VC group.
    */
   @Override
   public List<QueryService> getDefaultQueryServices() {
      // Groups whose services were all filtered out, or whose registration failed, have no query
      // service and are skipped, so the result can be empty.
      List<QueryService> result = new LinkedList<QueryService>();

      LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistry();

      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, null);
      synchronized (syncObj) {
         Collection<LinkedVcGroup> startupVcgs =
               Arrays.asList(linkedVcGroupRegistry.getUtils().getStartupLinkedVcGroups());
         for (LinkedVcGroup vcg : startupVcgs) {
            QueryService qs = getQueryMap().get(vcg);
            if (qs != null) {
               result.add(qs);
            }
         }
      }
      return result;
   }

   /**
    * Returns the QueryService instances used to query data for types that belong to the extension
    * with the given key. The extension has query services only if it registered types that
    * could be fetched from VC.
    */
   @Override
   public List<QueryService> getQueryServices(String extensionKey) {
      List<QueryService> result = new LinkedList<QueryService>();

      LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistry();

      // A set, so that several service UUIDs of one extension falling into the same linked group
      // yield that group's query service only once.
      Set<LinkedVcGroup> linkedVcGroups = new HashSet<LinkedVcGroup>();
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, null);
      boolean extensionMapContainsKey = true;
      //putting it into iterator will ensure the consistency of the view of linked VC groups
      Iterator<String> it = null;
      synchronized (syncObj) {
         // The value collections are CopyOnWriteArrayLists, created by the factory in
         // sessionStarted. Their iterators are snapshots, so iterating after the lock is released
         // cannot fail when the extension map changes meanwhile.
         Collection<String> vcServiceUuids =
               getExtensionMap().getCollection(extensionKey);
         // An empty collection is treated the same as an absent key.
         extensionMapContainsKey =
               (vcServiceUuids != null && vcServiceUuids.size() > 0);
         // since in the code below we are accessing the collection outside of
         // this synchronized block, create an iterator now to return a
         // snapshot of the collection for the iteration
         if (extensionMapContainsKey) {
            it = vcServiceUuids.iterator();
         }
      }
      if (extensionMapContainsKey) {
         //if an extension has registered an adapter, that means that
         //the type of objects registered will be fetched by VC search adapter
         //so we check the linked VC group for the service
         while (it.hasNext()) {//get linked VC group from the service uuids
            String serviceUuid = it.next();
            // Group lookups run outside the lock; the query map is read again under the lock
            // below.
            LinkedVcGroup linkedVcGroup = linkedVcGroupRegistry.getLinkedGroupByServiceUuid(serviceUuid);
            if (linkedVcGroup != null) {
               linkedVcGroups.add(linkedVcGroup);
            }
         }
      } else {
         //this is a first class VC object, we will just use the serviceGuid to get the vc group
         LinkedVcGroup linkedVcGroup =
               linkedVcGroupRegistry.getLinkedGroupByServiceUuid(extensionKey);
         if (linkedVcGroup != null) {
            linkedVcGroups.add(linkedVcGroup);
         }
      }

      synchronized (syncObj) {
         for(LinkedVcGroup vcg : linkedVcGroups) {
            QueryService qs = getQueryMap().get(vcg);
            if (qs != null) {
               result.add(qs);
            }
         }
      }

      return result;
   }

   /**
    * Returns the service GUIDs registered for an extension, as stored and without filtering;
    * duplicates collapse in the set. For any other key, it returns the GUID of the service with
    * that GUID, or an empty set if no such service is known.
    */
   public Set<String> findVcGuidsByServiceGuid(String serviceGuid) {
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, null);
      boolean extensionMapContainsKey = true;
      //putting it into iterator will ensure the consistency of the view of linked VC groups
      Iterator<String> it = null;
      synchronized (syncObj) {
         Collection<String> vcServiceUuids =
               getExtensionMap().getCollection(serviceGuid);
         extensionMapContainsKey =
               (vcServiceUuids != null && vcServiceUuids.size() > 0);
         // since in the code below we are accessing the collection outside of
         // this synchronized block, create an iterator now to return a
         // snapshot of the collection for the iteration
         if (extensionMapContainsKey) {
            it = vcServiceUuids.iterator();
         }
      }
      if (extensionMapContainsKey) {
         //if an extension has registered an adapter, that means that
         //the type of objects registered will be fetched by VC search adapter
         //so we check the linked VC real associated service
         Set<String> vcGuids = new HashSet<String>();
         while (it.hasNext()) {
            String vcServiceUuid = it.next();
            vcGuids.add(vcServiceUuid);
         }
         return vcGuids;
      }

      // this is a first class VC object, we will just use the
      // projected serviceGuid to get the associated VC service
      VcService associatedVcService = VimSessionUtil.getService(serviceGuid);
      if (associatedVcService == null) {
         return Collections.<String> emptySet();
      }
      return Collections.singleton(associatedVcService.getServiceGuid());
   }

   /**
    * The group's own session is passed on, not the current one. Operations other than add and
    * remove are ignored.
    */
   public void onGroupEvent(LinkedVcGroupRegistryListener.Event event) {
      switch(event.operation) {
         case add:
            registerLinkedVcGroup(event.group, event.session);
            break;
         case remove:
            unregisterLinkedVcGroup(event.group, event.session);
            break;
      }
   }

   /**
    * The pair is stored only if the session filter accepts the service. With the pre-Rise filter,
    * an unknown GUID (null service) is rejected; with the accept-all fallback it is stored.
    * Registering the same pair twice stores it twice, because the value lists allow duplicates.
    */
   public void registerExtension(String extensionKey, String vcServiceGuid) {
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, null);
      synchronized (syncObj) {
         VcService vcService = VimSessionUtil.getService(vcServiceGuid);
         VcFilter filter = getVcFilter();
         if (filter.accept(vcService)) {
            MultiValueMap extensionsMap = getExtensionMap();
            extensionsMap.put(extensionKey, vcServiceGuid);
         }
      }
   }

   public void sessionEnded(HttpSessionEvent event) throws Exception {
      HttpSession session = event.getSession();
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, session);
      // make sure query service unregistering during session end happens
      // atomically with respect to query service registration during session
      // start
      synchronized (syncObj) {
         String sessionInfo = SessionUtil.getSessionInfo(session);
         _logger.info("Processing sessionEnded event for " + sessionInfo);

         LinkedVcGroupRegistry linkedVcGroupRegistry = VimSessionUtil.getLinkedVcGroupRegistry(session);

         // Make sure no more listener events happen while unregistering query services
         linkedVcGroupRegistry.removeLinkedVcGroupRegistryListener(this);

         Collection<LinkedVcGroup> linkedVcGroups =
               Arrays.asList(linkedVcGroupRegistry.getLinkedVcGroups());
         // Each group is unregistered separately, so one failure does not stop the others.
         for (LinkedVcGroup vcg : linkedVcGroups) {
            String vcgName = vcg.getClass().getSimpleName();
            VcService startUpVcService = vcg.getStartUpVcService();
            String serviceUrl = (startUpVcService != null) ? startUpVcService.getServiceUrl() : "???";
            try {
               _logger.info("Unregistering " + vcgName + " " + serviceUrl);

               unregisterLinkedVcGroup(vcg, session);
            } catch (Exception e) {
               _logger.error("Failed to unregister " + vcgName + " " + serviceUrl, e);
            }
         }
      }
   }

   public void sessionStarted(HttpSessionEvent event, Locale clientLocale) throws Exception {
      LinkedVcGroupRegistry linkedVcGroupRegistry =
            VimSessionUtil.getLinkedVcGroupRegistry(event.getSession());

      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, event.getSession());

      // make sure query service registration during session start happens
      // atomically with respect to query service unregistering during session
      // end
      synchronized (syncObj) {
         String sessionInfo = null;
         boolean trace = _logger.isDebugEnabled();
         if (trace) {
            sessionInfo = SessionUtil.getSessionInfo(event.getSession());
            _logger.debug("Search adapter session init start: " + sessionInfo);
         }

         // Both maps and the filter must be in the session before the listener is added and groups
         // are registered. Those paths read them from the session and would otherwise find null.
         // Any maps already stored under these keys are replaced.
         SessionUtil.setData(QUERY_SERVICE_BY_VC_GROUP_MAP, new HashMap<LinkedVcGroup,QueryService>(), event.getSession());
         SessionUtil.setData(EXTENSION_VC_SERVICE_MAP,
               MultiValueMap.decorate(new HashMap<String, String>(),
                     // one extension can have multiple VC services associated
                     new Factory() {
                        @Override
                        public Object create() {
                           return new CopyOnWriteArrayList<String>();
                        }
                     }), event.getSession());

         // Sessions started here always use the pre-Rise filter; the accept-all fallback in
         // getVcFilter applies only when no filter is stored.
         SessionUtil.setData(QUERY_SERVICE_VC_FILTER, PRE_RISE_VC_FILTER, event.getSession());

         linkedVcGroupRegistry.addLinkedVcGroupRegistryListener(this);

         Collection<LinkedVcGroup> linkedVcGroups =
               Arrays.asList(linkedVcGroupRegistry.getLinkedVcGroups());
         for (LinkedVcGroup linkedVcGroup : linkedVcGroups) {
            // A group that fails to register is logged and left out of queries
            try {
               registerLinkedVcGroup(linkedVcGroup, event.getSession());
            } catch (Exception e) {
               VcService startUpVcService = linkedVcGroup.getStartUpVcService();
               String serviceUrl = (startUpVcService != null) ? startUpVcService.getServiceUrl() : "???";
               String errMsg = "Failed to register linked VC group " + serviceUrl +
                     " into the Search adapter. Its Inventory Services will not participate in queries.";
               _logger.error(errMsg, e);
            }
         }

         if (trace) {
            if (sessionInfo == null) {
               sessionInfo = SessionUtil.getSessionInfo(event.getSession());
            }
            _logger.debug("Search adapter session init complete: " + sessionInfo);
         }
      }
   }

   public void unregisterExtension(String extensionKey) {
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, null);
      synchronized (syncObj) {
         MultiValueMap extensionMap = getExtensionMap();
         // Drops every service GUID registered for the extension.
         extensionMap.remove(extensionKey);
      }
   }

   public void unregisterExtension(String extensionKey, String vcServiceGuid) {
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, null);
      synchronized (syncObj) {
         getExtensionMap().remove(extensionKey, vcServiceGuid);
      }
   }

   /**
    * The lock is reentrant, so this is also safe when called from sessionStarted, which already
    * holds it.
    */
   private void registerLinkedVcGroup(final LinkedVcGroup linkedVcGroup,
         HttpSession session) {
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, session);

      synchronized (syncObj) {
         registerLinkedVcGroupForQuerying(linkedVcGroup, session);
      }
   }

   private void registerLinkedVcGroupForQuerying(LinkedVcGroup linkedVcGroup, HttpSession session) {
      Map<LinkedVcGroup, QueryService> queryMap = getQueryMap(session);
      // Makes repeated add events for one group a no-op.
      if (queryMap.containsKey(linkedVcGroup)) {
         // If Linked VC group was already registered, we don't add it again.
         return;
      }

      VcFilter vcFilter = getVcFilter(session);
      LinkedVcGroup filteredVcGroup = vcFilter.filter(linkedVcGroup);
      Collection<VcService> vcServices = filteredVcGroup.getVcServices();
      // No entry is stored in this case, so a later add event for the same group tries again.
      if (vcServices == null || vcServices.isEmpty()) {
         // If Linked VC group has no adequate VC services
         // either all have been filtered, either it was originally empty
         return;
      }

      // The query service is keyed by the original group
      QueryService qservice = createQueryService(filteredVcGroup);
      queryMap.put(linkedVcGroup, qservice);
   }

   private QueryService createQueryService(LinkedVcGroup linkedVcGroup) {
      // Without an SSO service, the factory receives a null key.
      PrivateKey hokPrivateKey =
            (_ssoService != null) ? _ssoService.getHokPrivateKey() : null;
      return _queryServiceFactory.newQueryService(linkedVcGroup, _sharedHttpConfigPool, hokPrivateKey);
   }

   private void unregisterLinkedVcGroup(LinkedVcGroup vcg, HttpSession session) {
      QueryService qs = null;
      Object syncObj = SessionUtil.getSyncObject(QUERY_SERVICE_INDEX_SYNC, session);
      synchronized (syncObj) {
         // Removing first makes unregistering an unknown or already removed group a no-op, and
         // ensures no later lookup returns the service disposed below.
         qs = getQueryMap(session).remove(vcg);
         if (qs == null) {
            // Nothing to do
            return;
         }

         // Purge the unused UUIDs from the extension map, using an inverted
         // map to find the extensions associated with each VC service.
         MultiValueMap extensionMap = getExtensionMap(session);
         MultiValueMap rmap = MultiValueMap.decorate(new HashMap());
         for (Object key : extensionMap.keySet()) {
            for (Object guid : extensionMap.getCollection(key)) {
               rmap.put(guid, key);
            }
         }
         Collection<VcService> vcServices = vcg.getVcServices();
         for (VcService vcService : vcServices) {
            Collection<String> categories =
                  (Collection<String>) rmap.getCollection(vcService.getServiceGuid());
            if (categories == null) {
               continue;
            }
            // Avoid remove UUID while iterating value collection
            for (String category : categories) {
               extensionMap.remove(category, vcService.getServiceGuid());
            }
         }
      }

      // Dispose the query service outside synchronized block
      qs.dispose();
   }

   private MultiValueMap getExtensionMap() {
      return getExtensionMap(null);
   }

   private Map<LinkedVcGroup, QueryService> getQueryMap() {
      return getQueryMap(null);
   }

   private MultiValueMap getExtensionMap(HttpSession session) {
      return (MultiValueMap) SessionUtil.getData(EXTENSION_VC_SERVICE_MAP, session);

   }
   private Map<LinkedVcGroup, QueryService> getQueryMap(HttpSession session) {
      return (Map<LinkedVcGroup, QueryService>) SessionUtil.getData(QUERY_SERVICE_BY_VC_GROUP_MAP, session);
   }

   private VcFilter getVcFilter() {
      return getVcFilter(null);
   }

   private VcFilter getVcFilter(HttpSession session) {
      VcFilter vcFilter = (VcFilter) SessionUtil.getData(
            QUERY_SERVICE_VC_FILTER, session);
      if (vcFilter != null) {
         return vcFilter;
      }
      // Used only when no filter has been stored for the session.
      return ACCEPT_ALL_VC_FILTER;
   }

   static interface VcFilter {

      /**
       * Checks whether the specified VC service has to be included into the
       * query service index
       * @return 'True' if the service has to be included, otherwise it returns
       * 'False'
       */
      boolean accept(VcService vcService);

      LinkedVcGroup filter(LinkedVcGroup original);
   }

   static final class AcceptAllVcFilter implements VcFilter {

      @Override
      public boolean accept(VcService vcService) {
         return true;
      }

      @Override
      public LinkedVcGroup filter(LinkedVcGroup original) {
         return original;
      }
    };

   /**
    * Keeps only services whose version VersionAnalyzer reports as before Rise; a null service is
    * never accepted.
    */
   static final class PreRiseVcFilter implements VcFilter {

      @Override
      public boolean accept(VcService vcService) {
         return hasQueryService(vcService);
      }

      @Override
      public LinkedVcGroup filter(LinkedVcGroup original) {
         return new PreRiseLinkedVcGroup(original);
      }
    };

   private static boolean hasQueryService(VcService vcService) {
      if (vcService == null) {
         return false;
      }
      return VersionAnalyzer.isVersionBeforeRise(vcService.getServiceVersion());
   }

   /**
    * The order of the input is kept. The assert runs only with assertions enabled; a null argument
    * otherwise fails at size().
    */
   private static Collection<VcService> vcServicesWithQueryService(
         Collection<VcService> vcServices) {
      assert(vcServices != null);
      List<VcService> result = new ArrayList<VcService>(vcServices.size());
      for (VcService vcService : vcServices) {
         if (hasQueryService(vcService)) {
            result.add(vcService);
         }
      }
      return result;
   }

   /**
    * A read-only view of a group limited to pre-Rise services. Only getVcServices and
    * getStartUpVcService answer; every other member throws IllegalStateException, so this view
    * cannot stand in for a live group.
    */
   private static final class PreRiseLinkedVcGroup implements LinkedVcGroup {
      private final LinkedVcGroup _vcGroup;
      private final Collection<VcService> _vcServicesWithQueryService;
      private final VcService _startupVcService;

      PreRiseLinkedVcGroup(LinkedVcGroup vcGroup) {
         assert(vcGroup != null);
         _vcGroup = vcGroup;
         _vcServicesWithQueryService =
               Collections.unmodifiableCollection(
                     vcServicesWithQueryService(vcGroup.getVcServices()));

         // check startup VC service
         VcService startupVcService = _vcGroup.getStartUpVcService();
         if (startupVcService == null) {
            _startupVcService = startupVcService;
         } else if (hasQueryService(startupVcService)) {
            _startupVcService = startupVcService;
         } else if (!_vcServicesWithQueryService.isEmpty()){
            _startupVcService = _vcServicesWithQueryService.iterator().next();
         } else {
            _startupVcService = null;
         }
      }

      public void login() throws Exception {
         throw new IllegalStateException("Not implemented");
      }

      public boolean supportsLoginByToken() {
         throw new IllegalStateException("Not implemented");
      }

      public void logout() {
         throw new IllegalStateException("Not implemented");
      }

      @Override
      public Collection<VcService> getVcServices() {
         return _vcServicesWithQueryService;
      }

      @Override
      public VcService getVcService(String serviceGuid) {
         throw new IllegalStateException("Not implemented");
      }

      public ManagedObject getManagedObject(ManagedObjectReference moRef) throws Exception {
         throw new IllegalStateException("Not implemented");
      }

      @Override
      public VcService getStartUpVcService() {
         return _startupVcService;
      }

      @Override
      public ServiceEndpointEx[] getServiceEndPoints() {
         throw new IllegalStateException("Not implemented");
      }

      public boolean isHostClient() {
         throw new IllegalStateException("Not implemented");
      }

      public ServiceEndpointEx getServiceEndpoint(String serviceKey, ServiceDirectory.ServiceProtocol protocol) {
         throw new IllegalStateException("Not implemented");
      }

      public void addVcSessionListener(VcSessionListener listener) {
         throw new IllegalStateException("Not implemented");
      }

      public boolean removeVcSessionListener(VcSessionListener listener) {
         throw new IllegalStateException("Not implemented");
      }

   }

}
