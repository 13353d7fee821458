package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

/**
 * Parameter type to be used when the privilege cache needs to be refreshed (updated
 * in DB) from the RoleProviders.
 *
 */
public class RefreshPrivilegeCacheSpec extends DataObjectImpl {

   /**
    * Carries no fields: the type itself is the whole request.
    */
   private static final long   serialVersionUID = 3L;

}
