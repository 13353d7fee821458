/*
 * Removes and creates or updates permissions on inventory objects and on the root permission node.
 * For managed object references, the legacy check decides between the vim AuthorizationManager and
 * the AuthorizationService obtained from the AuthorizationServiceManager. URI overloads always use
 * the authorization service, with the root URN as the resource. Failures are reported in
 * OperationResult.error; on the authorization service path only NotFound, Unauthorized and, for
 * updates, InvalidArgument are caught and turned into localized errors, and any other exception
 * propagates.
 */
package com.vmware.vise.vim.security.impl;

import com.vmware.cis.authorization.client.exception.AuthorizationClientException;
import com.vmware.cis.authz.PermissionTypes;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;
import com.vmware.vise.vim.security.AuthorizationObjectUtil;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationService;
import com.vmware.vise.vim.security.accesscontrol.AuthorizationServiceManager;
import com.vmware.vise.vim.security.data.PermissionData;
import com.vmware.vise.vim.security.data.RemovePermissionSpec;
import com.vmware.vise.vim.security.data.UpdatePermissionsSpec;
import com.vmware.vise.vim.security.util.VCAuthorizationUtil;

import java.net.URI;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PermissionMutationProvider implements MutationProvider {

    private static final Log _logger = LogFactory.getLog(PermissionMutationProvider.class);

    /**
     * Resolves the AuthorizationService that owns a given entity, whether it is an object or a
     * URI.
     */
    private final AuthorizationServiceManager _authzMgr;

    public PermissionMutationProvider(AuthorizationServiceManager authzMgr) {
        _authzMgr = authzMgr;
    }

    /**
     * On the legacy path, removes the permission for the spec's principal, using its group flag to
     * tell a group from a user. Any exception is stored in the result, not thrown.
     */
    @type("VmwareDistributedVirtualSwitch,"
            + "DistributedVirtualSwitch,"
            + "Folder,"
            + "Datacenter,ComputeResource,HostSystem,VirtualMachine,"
            + "VirtualApp,ClusterComputeResource,ResourcePool,Network,"
            + "DistributedVirtualPortgroup,Datastore,StoragePod")
    public OperationResult apply(ManagedObjectReference entity, RemovePermissionSpec spec) {
        OperationResult result = new OperationResult();
        result.entity = entity;

        if (VCAuthorizationUtil.useLegacyPermissionsCheck(entity)) {
            try {
                AuthorizationManager authorizationManager = VCAuthorizationUtil.getAuthorizationManager(entity.getServerGuid());
                authorizationManager.removeEntityPermission(entity, spec.permission.principal, spec.permission.group);
            } catch (Exception e) {
                result.error = e;
            }
        } else {
            // The cast selects the Object overload; without it the call would resolve back to this
            // method and recurse.
            result = apply((Object) entity, spec);
        }

        return result;
    }

    /**
     * Deletes the permission by its id. NotFound and Unauthorized are logged with the principal
     * and entity and mapped to localized errors.
     */
    public OperationResult apply(Object entity, RemovePermissionSpec spec) {
        OperationResult result = new OperationResult();
        result.entity = entity;
        try {
            AuthorizationService ras = _authzMgr.getService(entity);

            ras.getPermissionManager().delete(spec.permission.id);
        } catch (NotFound ex) {
            _logger.error("Failed to remove permissions for " + spec.permission.principal + " on " + spec.permission.entity, ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.NotFound.permission", ex);
        } catch (Unauthorized ex) {
            _logger.error("Failed to remove permissions for " + spec.permission.principal + " on " + spec.permission.entity, ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.Unauthorized", ex);
        }
        return result;
    }

    /**
     * On the legacy path, converts every PermissionData in the spec and sets them on the entity in
     * one call; any exception is stored in the result.
     */
    @type("VmwareDistributedVirtualSwitch,"
            + "DistributedVirtualSwitch,"
            + "Folder,"
            + "Datacenter,ComputeResource,HostSystem,VirtualMachine,"
            + "VirtualApp,ClusterComputeResource,ResourcePool,Network,"
            + "DistributedVirtualPortgroup,Datastore,StoragePod")
    public OperationResult apply(ManagedObjectReference entity, UpdatePermissionsSpec spec) {
        OperationResult result = new OperationResult();
        result.entity = entity;

        if (VCAuthorizationUtil.useLegacyPermissionsCheck(entity)) {
            try {
                AuthorizationManager authorizationManager = VCAuthorizationUtil.getAuthorizationManager(entity.getServerGuid());
                AuthorizationManager.Permission[] permissions = VCAuthorizationUtil.toPermissions(spec.permissions);
                authorizationManager.setEntityPermissions(entity, permissions);
            } catch (Exception e) {
                result.error = e;
            }
        } else {
            // The cast is needed for the same overload reason as in the removal method above.
            result = apply((Object) entity, spec);
        }

        return result;
    }

    /**
     * Handles each PermissionData in order: a null id creates a new permission, and a non-null id
     * updates the role and propagate flag of an existing one. An exception stops the loop, and
     * permissions already created or updated before it stay in effect.
     */
    public OperationResult apply(Object entity, UpdatePermissionsSpec spec) {
        OperationResult result = new OperationResult();
        result.entity = entity;
        try {
            AuthorizationService ras = _authzMgr.getService(entity);

            for (PermissionData permData : spec.permissions) {
                if (permData.id == null) {
                    PermissionTypes.CreateSpec createSpec = new PermissionTypes.CreateSpec();

                    // The resource id comes from the service's reference for the entity and is
                    // looked up again for each new permission.
                    String entityId = ras.getReferenceId(entity).getId();
                    createSpec.setResourceId(entityId);
                    createSpec.setPrincipal(VCAuthorizationUtil.getPrincipal(permData));
                    // Each permission carries a single role, wrapped in a one-element list.
                    createSpec.setRoleId(Arrays.asList(permData.roleId));
                    createSpec.setPropagate(permData.propagate);

                    ras.getPermissionManager().create(createSpec);
                } else {
                    PermissionTypes.UpdateSpec updateSpec = new PermissionTypes.UpdateSpec();
                    updateSpec.setPropagate(permData.propagate);
                    updateSpec.setRoleId(Arrays.asList(permData.roleId));

                    ras.getPermissionManager().update(permData.id, updateSpec);
                }
            }
        } catch (NotFound ex) {
            _logger.error("Failed to create or modify permissions", ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.NotFound.permission", ex);
        } catch (Unauthorized ex) {
            _logger.error("Failed to create or modify permissions", ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.Unauthorized", ex);
        } catch (InvalidArgument ex) {
            _logger.error("Failed to create or modify permissions", ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.InvalidArgument", ex);
        }
        return result;
    }

    /**
     * Deletes a permission on the root permission node. getService is called outside the try, so
     * its failures propagate as the declared exception instead of filling result.error.
     */
    @type("acl:RootPermissionNode")
    public OperationResult apply(URI entity, RemovePermissionSpec spec) throws AuthorizationClientException {
        OperationResult result = new OperationResult();
        result.entity = entity;
        AuthorizationService ras = _authzMgr.getService(entity);
        try {
            ras.getPermissionManager().delete(spec.permission.id);
        } catch (NotFound ex) {
            _logger.error("Failed to remove permissions for " + spec.permission.principal + " on " + spec.permission.entity, ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.NotFound.permission", ex);
        } catch (Unauthorized ex) {
            _logger.error("Failed to remove permissions for " + spec.permission.principal + " on " + spec.permission.entity, ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.Unauthorized", ex);
        }

        return result;
    }

    /**
     * Uses the same create and update logic as the object overload, but every new permission
     * targets the fixed root URN instead of an id derived from the entity.
     */
    @type("acl:RootPermissionNode")
    public OperationResult apply(URI entity, UpdatePermissionsSpec spec) throws AuthorizationClientException {
        OperationResult result = new OperationResult();
        result.entity = entity;
        AuthorizationService ras = _authzMgr.getService(entity);
        try {

            for (PermissionData permData : spec.permissions) {
                if (permData.id == null) {
                    PermissionTypes.CreateSpec createSpec = new PermissionTypes.CreateSpec();

                    String entityId = AuthorizationObjectUtil.AUTH_SERVICE_ROOT_URN;
                    createSpec.setResourceId(entityId);
                    createSpec.setPrincipal(VCAuthorizationUtil.getPrincipal(permData));
                    createSpec.setRoleId(Arrays.asList(permData.roleId));
                    createSpec.setPropagate(permData.propagate);

                    ras.getPermissionManager().create(createSpec);
                } else {
                    PermissionTypes.UpdateSpec updateSpec = new PermissionTypes.UpdateSpec();

                    updateSpec.setPropagate(permData.propagate);
                    updateSpec.setRoleId(Arrays.asList(permData.roleId));

                    ras.getPermissionManager().update(permData.id, updateSpec);
                }
            }

        } catch (NotFound ex) {
            _logger.error("Failed to create or modify permissions", ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.NotFound.permission", ex);
        } catch (Unauthorized ex) {
            _logger.error("Failed to create or modify permissions", ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.Unauthorized", ex);
        } catch (InvalidArgument ex) {
            _logger.error("Failed to create or modify permissions", ex);
            result.error = VimServicesVsphereUtil.buildError(
                    "AuthzService.exception.InvalidArgument", ex);
        }

        return result;
    }

}
