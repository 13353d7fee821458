package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * Input for editing a role. Which fields are read depends on the role provider, as the field notes
 * below say.
 */
@data
public class EditRoleSpec extends DataObjectImpl {

   private static final long   serialVersionUID = 3L;

   /** Initially present only for SP v1 Role Providers to indicate the target to modify */
   public String roleId;

   /** Used with VC Role Provider */
   public String roleName;

   /** Used with VC Role Provider */
   public String roleDescription;
   
   /** Set of Privileges or Operations to be included in the Role */
   public String[] privileges;

}
