package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * 
 * Spec for defining permissions to be deleted.
 *
 */
@data
public class RemovePermissionSpec extends DataObjectImpl {

   private static final long      serialVersionUID = 2L;

   /**
    * Holds exactly one permission, unlike UpdatePermissionsSpec, which holds an array.
    */
   public PermissionData permission;
}
