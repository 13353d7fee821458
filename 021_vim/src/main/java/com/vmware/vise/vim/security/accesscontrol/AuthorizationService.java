package com.vmware.vise.vim.security.accesscontrol;

import com.vmware.cis.authz.Permission;
import com.vmware.cis.authz.Privilege;
import com.vmware.cis.authz.Role;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vapi.std.DynamicID;

/**
 * The services of the platform authorization service, and how inventory objects are named there.
 */
public interface AuthorizationService {

   /** The permission service. */
   Permission getPermissionManager();

   /** The privilege service. */
   Privilege getPrivilegeManager();

   /** The role service. */
   Role getRoleManager();

   /** The id of an inventory object in the authorization service. */
   DynamicID getReferenceId(Object object);

   /** The inventory object of an id of the authorization service. */
   ManagedObjectReference getReference(String resourceId);
}
