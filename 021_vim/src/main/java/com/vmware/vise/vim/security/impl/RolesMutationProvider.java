/*
 * Deletes, creates or updates authorization roles through the role manager of the authorization
 * service at the root node, with one apply overload per payload type. Each overload makes an
 * OperationResult bound to the given object, fetches the role manager, passes on the payload
 * fields and calls the matching role operation. A service error that the overload catches is
 * logged and stored as a localized error built from a message key, so the caller reads success or
 * failure from the result instead of catching it. The only shared state is the authorization
 * service manager given to the constructor.
 */
package com.vmware.vise.vim.security.impl;

import com.vmware.cis.authz.Role;
import com.vmware.cis.authz.RoleTypes;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationServiceManager;
import com.vmware.vise.vim.security.data.CreateRoleSpec;
import com.vmware.vise.vim.security.data.EditRoleSpec;
import com.vmware.vise.vim.security.data.RemoveRoleSpec;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for the roles collection table
 */
public class RolesMutationProvider implements MutationProvider {

   /**
    * The manager is kept as given and is read again on each apply call.
    */
   public RolesMutationProvider(AuthorizationServiceManager authzMgr) {
      _authzMgr = authzMgr;
   }

   public OperationResult apply(ManagedObjectReference object,
         RemoveRoleSpec payload) {
      OperationResult opResult = new OperationResult();
      // The entity is set before the try block, so a result that carries an error still refers to
      // the object the mutation targeted.
      opResult.entity = object;

      try {
         // The role manager is looked up on each call under ROOT_NODE_URI, so the roles in this
         // class are read from the root node and not from the object passed in.
         Role rbacRoleService =
            _authzMgr.getService(AuthorizationObjectUtil.ROOT_NODE_URI)
               .getRoleManager();
         // Deletion is keyed only by payload.roleId; the object argument is used only to label the
         // result.
         rbacRoleService.delete(payload.roleId);
      } catch (Unauthorized e) {
         _logger.error("Failed to remove role with id " + payload.roleId, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.Unauthorized", e);
      } catch (Unsupported e) {
         _logger.error("Failed to remove role with id " + payload.roleId, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.Unsupported", e);
      } catch (NotFound notFound) {
         _logger.error("Failed to remove role with id " + payload.roleId, notFound);
         // NotFound gets a role-specific message key, while Unauthorized and Unsupported use the
         // general ones.
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.NotFound.role", notFound);
      }
      return opResult;
   }


   /**
    * The created role takes payload.roleName and the privilege ids, and its description is always
    * set to an empty string.
    */
   public OperationResult apply(ManagedObjectReference object,
         CreateRoleSpec payload) {
      OperationResult opResult = new OperationResult();
      opResult.entity = object;

      try {
         Role rbacRoleService =
            _authzMgr.getService(AuthorizationObjectUtil.ROOT_NODE_URI)
               .getRoleManager();
         RoleTypes.CreateSpec rbacRoleSpec = new RoleTypes.CreateSpec();
         rbacRoleSpec.setName(payload.roleName);
         // Arrays.asList wraps the privileges array, so a null array throws NullPointerException
         // here, and this method does not catch it.
         rbacRoleSpec.setPrivilegeId(Arrays.asList(payload.privileges));

         // TODO: Determine description
         rbacRoleSpec.setDescription("");

         rbacRoleService.create(rbacRoleSpec);
      } catch (AlreadyExists e) {
         _logger.error("Failed to remove role with id " + payload.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.AlreadyExists.role", e);
      }catch (InvalidArgument e) {
         _logger.error("Failed to remove role with id " + payload.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.InvalidArgument", e);
      } catch (Unauthorized e) {
         _logger.error("Failed to remove role with id " + payload.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.Unauthorized", e);
      }
      return opResult;
   }

   /**
    * The update spec is built before the service lookup, so a null privileges array fails before
    * any service call is made.
    */
   public OperationResult apply(ManagedObjectReference object,
         EditRoleSpec payload) {
      OperationResult opResult = new OperationResult();
      opResult.entity = object;

      try {
         RoleTypes.UpdateSpec updateSpec = new RoleTypes.UpdateSpec();
         updateSpec.setName(payload.roleName);
         updateSpec.setDescription(payload.roleDescription);
         updateSpec.setPrivilegeId(Arrays.asList(payload.privileges));
         Role rbacRoleService =
            _authzMgr.getService(AuthorizationObjectUtil.ROOT_NODE_URI)
               .getRoleManager();
         // The role is found by payload.roleId, and roleName, roleDescription and the privileges
         // become its new values.
         rbacRoleService.update(payload.roleId, updateSpec);
      } catch (NotFound e) {
         _logger.error("Failed to modify role with id " + payload.roleId, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.NotFound.role", e);
      } catch (AlreadyExists e) {
         _logger.error("Failed to modify role with id " + payload.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.AlreadyExists.role", e);
      } catch (Unsupported e) {
         _logger.error("Failed to modify role with id " + payload.roleName, e);
         opResult.error = VimServicesVsphereUtil
            .buildError("AuthzService.exception.Unsupported", e);
      } catch (Unauthorized e) {
         _logger.error("Failed to modify role with id " + payload.roleName, e);
         opResult.error = VimServicesVsphereUtil.buildError(
            "AuthzService.exception.Unauthorized", e);
      }
      // The error field is left unset when update returns normally.
      return opResult;
   }

   private static final Log _logger = LogFactory
      .getLog(RolesMutationProvider.class);
   /**
    * Final and set only in the constructor, so all three overloads use the same authorization
    * service manager.
    */
   private final AuthorizationServiceManager _authzMgr;
}
