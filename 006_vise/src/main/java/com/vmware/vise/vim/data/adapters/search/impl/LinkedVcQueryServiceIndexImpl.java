/*
 * Serves a single QueryService for a linked vCenter group. It logs in to the group eagerly during
 * construction and returns that same service for both default and keyed lookups. Extension
 * registration calls are accepted and ignored, and GUID lookups go through the logged-in group.
 */
package com.vmware.vise.vim.data.adapters.search.impl;

import com.vmware.vise.search.transport.QueryService;
import com.vmware.vise.search.transport.QueryServiceFactory;
import com.vmware.vise.search.transport.QueryServiceIndex;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceDirectory;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupImpl;
import com.vmware.vise.vim.commons.vmomi.vc.VcAwareSharedHttpConfigPool;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Implementation of {@link QueryServiceIndex} for the case of linked vCenter.
 */
public class LinkedVcQueryServiceIndexImpl implements QueryServiceIndex, VcServiceDirectory {

   private final LoginSpec _loginSpec;
   private final LinkedVcGroup _linkedVcGroup;
   private final List<QueryService> _queryServices;

   public LinkedVcQueryServiceIndexImpl(VcAwareSharedHttpConfigPool configPool,
                                        LoginSpec loginSpec) throws Exception {
      _loginSpec = loginSpec;
      _linkedVcGroup = createLinkedVcGroup(_loginSpec);
      QueryServiceFactory qsFactory = new QueryServiceFactory();
      QueryService qs = qsFactory.newQueryService(_linkedVcGroup, configPool, null);
      // The list is immutable and shared by both lookup methods, so callers cannot add services to
      // it.
      _queryServices = Collections.singletonList(qs);
   }

   @Override
   public List<QueryService> getDefaultQueryServices() {
      return _queryServices;
   }

   @Override
   public List<QueryService> getQueryServices(String key) {
      // The key is ignored: every key maps to the same single service as the defaults.
      return _queryServices;
   }

   private static LinkedVcGroup createLinkedVcGroup(LoginSpec loginSpec) throws Exception {
      LinkedVcGroupImpl linkedVcGroup = new LinkedVcGroupImpl(loginSpec);
      // Login happens before the group is returned, so a login failure propagates out of the
      // constructor and no index is created.
      linkedVcGroup.login();

      return linkedVcGroup;
   }

   public void registerExtension(String extensionKey, String vcServiceGuid) {
      // Nothing to do
   }

   public void unregisterExtension(String extensionKey, String vcServiceGuid) {
      // Nothing to do
   }

   public void unregisterExtension(String extensionKey) {
      // Nothing to do
   }

   public Set<String> findVcGuidsByServiceGuid(String vcGuid) {
      // Returns a one-element set holding the matched service's service GUID, or an empty set when
      // the group has no service for the given GUID.
      VcService vcService = _linkedVcGroup.getVcService(vcGuid);
      if (vcService != null) {
         return Collections.singleton(vcService.getServiceGuid());
      }

      return Collections.emptySet();
   }

}
