package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * 
 * Spec for defining permissions to be added or updated.
 *
 */
@data
public class UpdatePermissionsSpec extends DataObjectImpl {

   private static final long   serialVersionUID = 1L;

   /**
    * One spec can add or update several permissions at once.
    */
   public PermissionData []permissions;

}
