package com.vmware.vise.vim.security;

import java.util.List;
import java.util.Map;

/**
 * Privilege checks of the current user on inventory objects.
 */
public interface AuthorizationFacade {

   /** The privileges the user holds on each object. */
   Map<Object, List<String>> grantedPrivileges(Object[] managedObjects) throws Exception;

   /** Whether the user holds all the given privileges, per object. */
   Map<Object, Boolean> hasPrivileges(Object[] managedObjects, String[] privileges)
         throws Exception;

   /** Whether the user holds all the given privileges on all the objects. */
   boolean checkPrivileges(Object[] managedObjects, String[] privilegesToCheck) throws Exception;
}
