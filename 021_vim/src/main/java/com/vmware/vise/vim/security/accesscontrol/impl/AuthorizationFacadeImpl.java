/*
 * Answers privilege queries for arrays of managed objects by asking the property adapter for
 * per-object arrays and turning them into maps keyed by object. Adapter results are read by
 * position, so index i of each returned array must belong to managedObjects[i]. checkPrivileges
 * builds on hasPrivileges and reduces its map to a single answer.
 */
package com.vmware.vise.vim.security.accesscontrol.impl;

import com.vmware.vise.vim.security.AuthorizationFacade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the AuthorizationFacade interface - maps the per-object
 * arrays returned by the property adapter to maps keyed by object.
 */
public class AuthorizationFacadeImpl implements AuthorizationFacade {
   private final AuthorizationServicePropertyAdapter propertyAdapter;

   public AuthorizationFacadeImpl(AuthorizationServicePropertyAdapter propAdapter) {
      propertyAdapter = propAdapter;
   }

   public Map<Object, List<String>> grantedPrivileges(Object[] managedObjects)
   {
      String[][] privilegesPerObject = propertyAdapter.getGrantedPrivileges(managedObjects);

      // Equal objects share one key, so a duplicate in managedObjects keeps only the value from
      // its last position.
      Map<Object, List<String>> grantedPrivileges = new HashMap<>(managedObjects.length);

      for (int idx = 0; idx < managedObjects.length; ++idx) {
         // Arrays.asList wraps the adapter's array as a fixed-size list rather than copying it.
         grantedPrivileges.put(managedObjects[idx], Arrays.asList(privilegesPerObject[idx]));
      }

      return grantedPrivileges;
   }

   public Map<Object, Boolean> hasPrivileges(Object[] managedObjects, String[] privileges)
   {
      Boolean[] hasPrivilegesPerObject = propertyAdapter.getHasPrivileges(managedObjects, privileges);

      Map<Object, Boolean> hasPrivileges = new HashMap<>(managedObjects.length);

      for (int idx = 0; idx < managedObjects.length; ++idx) {
         hasPrivileges.put(managedObjects[idx], hasPrivilegesPerObject[idx]);
      }

      return hasPrivileges;
   }

   public boolean checkPrivileges(Object[] managedObjects, String[] privilegesToCheck)
   {
      Map<Object, Boolean> hasPrivilegesMap = hasPrivileges(managedObjects, privilegesToCheck);

      // An empty managedObjects array skips the loop and yields true; the first object without the
      // privileges ends the check with false.
      for (Object object : managedObjects) {
         if (!hasPrivilegesMap.get(object)) {
            return false;
         }
      }

      return true;
   }
}
