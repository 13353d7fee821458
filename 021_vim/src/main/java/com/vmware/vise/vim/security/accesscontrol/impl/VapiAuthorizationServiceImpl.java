package com.vmware.vise.vim.security.accesscontrol.impl;

import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.Role;
import com.vmware.vapi.std.DynamicID;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationService;
import com.vmware.vise.vim.vapi.VapiConnectionManager;

import java.net.URI;

/**
 * {@link AuthorizationService} over a vAPI connection to the platform authorization service.
 * The stubs are bound to the calling user's session. An inventory object is named there by its
 * uid, the global permission root by {@link AuthorizationObjectUtil#AUTH_SERVICE_ROOT_URN}.
 */
public class VapiAuthorizationServiceImpl implements AuthorizationService {

   private final VapiConnectionManager _connectionManager;
   private final ObjectReferenceService _objectReferenceService;

   public VapiAuthorizationServiceImpl(VapiConnectionManager connectionManager,
         ObjectReferenceService objectReferenceService) {
      _connectionManager = connectionManager;
      _objectReferenceService = objectReferenceService;
   }

   @Override
   public Permission getPermissionManager() {
      return (Permission) _connectionManager.createServiceStub(Permission.class);
   }

   @Override
   public Privilege getPrivilegeManager() {
      return (Privilege) _connectionManager.createServiceStub(Privilege.class);
   }

   @Override
   public Role getRoleManager() {
      return (Role) _connectionManager.createServiceStub(Role.class);
   }

   @Override
   public DynamicID getReferenceId(Object object) {
      if (object instanceof URI && (AuthorizationObjectUtil.isRootNode((URI) object)
            || AuthorizationObjectUtil.isAuthServiceRootUri((URI) object))) {
         return new DynamicID(AuthorizationObjectUtil.ROOT_PERMISSION_NODE_TYPE,
               AuthorizationObjectUtil.AUTH_SERVICE_ROOT_URN);
      }
      return new DynamicID(_objectReferenceService.getResourceObjectType(object),
            _objectReferenceService.getUid(object));
   }

   /** The inventory object of an id; null for the global root and ids of no such object. */
   @Override
   public ManagedObjectReference getReference(String resourceId) {
      if (resourceId == null || AuthorizationObjectUtil.AUTH_SERVICE_ROOT_URN.equals(resourceId)) {
         return null;
      }
      Object reference = _objectReferenceService.getReference(resourceId);
      return reference instanceof ManagedObjectReference ? (ManagedObjectReference) reference : null;
   }
}
