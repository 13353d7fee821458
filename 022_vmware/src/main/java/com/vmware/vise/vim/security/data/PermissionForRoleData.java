package com.vmware.vise.vim.security.data;

import com.vmware.vise.core.model.data;
import com.vmware.vise.data.common.NameValuePair;

/**
 * An object to store encoded permissions for a role and their corresponding names.
 *
 */
@data(base = "Object")
public class PermissionForRoleData {

   /**
    * Declared with base Object, so unlike the specs it does not extend DataObjectImpl.
    */
   public NameValuePair[] names;

   public PermissionData[] permissions;

}
