/*
 * Applies role and permission changes to a vCenter server's authorization manager and clears the
 * cached role lists. Each apply overload finds the server's AuthorizationManager from the
 * reference's server GUID, makes one remote call, and reports the outcome in an OperationResult
 * instead of throwing. The three role overloads clear that server's role cache only after the
 * remote call succeeds. The permission overloads leave the cache alone. validate clears the role
 * caches of every server.
 */
package com.vmware.vise.vim.security.impl;

import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.security.AuthorizationUtil;
import com.vmware.vise.vim.security.data.CreateRoleSpec;
import com.vmware.vise.vim.security.data.EditRoleSpec;
import com.vmware.vise.vim.security.data.RefreshRoleSpec;
import com.vmware.vise.vim.security.data.RemovePermissionSpec;
import com.vmware.vise.vim.security.data.RemoveRoleSpec;
import com.vmware.vise.vim.security.data.UpdatePermissionsSpec;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Form operation in data service to mutate VC roles data.
 */
public class RolesMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(RolesMutationProvider.class);

   public RolesMutationProvider() {
      _logger.debug("instantiated");
   }

   /**
    * Mutates VC to remove provided role
    */
   public OperationResult apply(ManagedObjectReference authorizationManager, RemoveRoleSpec rmRoleSpec) {
      // The result always carries the target reference, so callers can match a failure to the
      // object it concerned.
      OperationResult operationResult = new OperationResult();
      operationResult.entity = authorizationManager;
      try {
         // The server GUID selects which connected vCenter's AuthorizationManager is used.
         AuthorizationManager authManager = AuthorizationUtil.getAuthorizationManager(authorizationManager.getServerGuid());
         // The long role id is narrowed to int for the remote API. The false argument is the
         // failIfUsed flag, so the role is removed even while permissions still refer to it.
         authManager.removeRole((int) rmRoleSpec.roleId, false);
         // This is reached only when removeRole did not throw, so a failed removal leaves the
         // cached role list untouched.
         AuthorizationUtil.clearRolesForServerGuid(authorizationManager.getServerGuid());
      } catch (Exception e) {
         // Any failure, including a null spec or an unknown server, is stored on the result rather
         // than thrown to the data service.
         operationResult.error = e;
         return operationResult;
      }
      return operationResult;
   }

   /**
    * Mutates VC to add the provided role
    */
   public OperationResult apply(ManagedObjectReference authorizationManager, CreateRoleSpec createRoleSpec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = authorizationManager;
      try {
         AuthorizationManager authManager = AuthorizationUtil.getAuthorizationManager(authorizationManager.getServerGuid());
         // The new role's id is returned by addRole but ignored; callers learn it only by
         // reloading roles after the cache below is cleared.
         authManager.addRole(createRoleSpec.roleName, createRoleSpec.privileges);
         // Clearing the cache makes the next roles read for this server fetch the list that
         // includes the new role.
         AuthorizationUtil.clearRolesForServerGuid(authorizationManager.getServerGuid());
      } catch (Exception e) {
         operationResult.error = e;
         return operationResult;
      }
      return operationResult;
   }

   /**
    * Mutates VC to update the provided role
    */
   public OperationResult apply(ManagedObjectReference authorizationManager, EditRoleSpec editRoleSpec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = authorizationManager;
      try {
         AuthorizationManager authManager = AuthorizationUtil.getAuthorizationManager(authorizationManager.getServerGuid());
         // One call replaces both the name and the privilege set of the role with this id.
         authManager.updateRole((int) editRoleSpec.roleId, editRoleSpec.roleName, editRoleSpec.privileges);
         // The cache is cleared so renamed roles and changed privileges show on the next read.
         AuthorizationUtil.clearRolesForServerGuid(authorizationManager.getServerGuid());
      } catch (Exception e) {
         operationResult.error = e;
         return operationResult;
      }
      return operationResult;
   }

   /**
    * Mutates VC to remove the provided permission
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder,Datacenter,ComputeResource,HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource,ResourcePool,Network,DistributedVirtualPortgroup,Datastore,StoragePod")
   public OperationResult apply(ManagedObjectReference entity, RemovePermissionSpec rmPermSpec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;
      try {
         AuthorizationManager authManager = AuthorizationUtil.getAuthorizationManager(entity.getServerGuid());
         // The permission is identified by principal and group flag on the given entity, not by
         // role.
         authManager.removeEntityPermission(entity, rmPermSpec.permission.principal, rmPermSpec.permission.group);
      } catch (Exception e) {
         operationResult.error = e;
         return operationResult;
      }
      return operationResult;
   }

   /**
    * Mutates VC to set permission for the provided entity
    */
   @type("VmwareDistributedVirtualSwitch,DistributedVirtualSwitch,Folder,Datacenter,ComputeResource,HostSystem,VirtualMachine,VirtualApp,ClusterComputeResource,ResourcePool,Network,DistributedVirtualPortgroup,Datastore,StoragePod")
   public OperationResult apply(ManagedObjectReference entity, UpdatePermissionsSpec permSpec) {
      OperationResult operationResult = new OperationResult();
      operationResult.entity = entity;
      try {
         AuthorizationManager authManager = AuthorizationUtil.getAuthorizationManager(entity.getServerGuid());
         // Client-side permission data is converted to the VIM Permission type before the remote
         // call.
         AuthorizationManager.Permission[] permissions = AuthorizationUtil.toPermissions(permSpec.permissions);
         // Sets the given permissions on the entity in one call; the role cache is not touched
         // because roles themselves are unchanged.
         authManager.setEntityPermissions(entity, permissions);
      } catch (Exception e) {
         operationResult.error = e;
         return operationResult;
      }
      return operationResult;
   }

   /**
    * Internally clears the cache for roles of all servers.
    */
   public ValidationResult validate(URI authorizationManagerUri, RefreshRoleSpec refreshRoleSpec) {
      // The spec is not inspected; any RefreshRoleSpec request acts as a refresh signal for every
      // server.
      ValidationResult result = new ValidationResult();
      result.entity = authorizationManagerUri;
      // Clears cached roles for all servers, not just the one in the URI, and the returned result
      // never reports an error.
      AuthorizationUtil.clearRolesForAllServers();
      return result;
   }

}
