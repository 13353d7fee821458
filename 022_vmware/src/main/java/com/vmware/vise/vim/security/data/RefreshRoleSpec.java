package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

/**
 * 
 * This class is used to request the server to refresh the user's roles on 
 * permissions by clearing cache and retrieving the roles on permissions authoritatively 
 *  
 */
public class RefreshRoleSpec extends DataObjectImpl {

   /**
    * The class has no fields; the type itself is the refresh request.
    */
   private static final long serialVersionUID = 2L;
   
}
