package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Input for creating a role: a name plus its privilege or operation ids.
 */
@data
public class CreateRoleSpec  extends DataObjectImpl {
   private static final long   serialVersionUID = 1L;
   public String roleName;

   /** Set of Privileges or Operations to be included in the Role */
   public String[] privileges;

}
