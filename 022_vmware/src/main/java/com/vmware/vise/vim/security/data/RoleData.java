package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.Description;
import com.vmware.vise.core.model.data;

import java.net.URI;

/**
* This class represents the data representation of a role.
* 
* It is created out of beans which get serialized and pushed out to the UI.
* 
* 
* @param id
*           roleId of the role
*           
* @param name
*           name of the role
*           
* @param system
*           specifies whether the role is system defined or custom
*           
* @param version
*           the version of the role
* 
* @param tenant
*           the tenant property for the role, left null by the constructor
* 
* @param label
* 			  label of the role in the current locale.
* 		
* @param summary
* 			  summary of the role in the current locale.
* 
* @param privilegeIds
* 			  privileges of the role.
* 
*/
@data
public class RoleData extends DynamicDataImpl {

   private static final long serialVersionUID = 1L;
   public long id;
   public String name;
   public boolean system;
   public String label;
   public String summary;
   public String[] privilegeIds;
   public long version;
   public URI tenant;

   /**
    * An empty instance, filled in by the caller.
    */
   public RoleData() {
      this.version = Long.MIN_VALUE;
   }

   public RoleData(AuthorizationManager.Role role) {
      this.id = role.getRoleId();
      this.name = role.getName();
      this.system = role.isSystem();
      this.privilegeIds = role.getPrivilege();
      
      Description info = role.getInfo();
      // A missing Description yields empty strings rather than null for label and summary.
      if (info != null) {
         this.label = info.getLabel();
         this.summary = info.getSummary();
      } else {
         this.label = "";
         this.summary = "";
      }
      
      // Long.MIN_VALUE is the smallest long, so any other version compares greater; tenant is
      // always left null here.
      this.version = Long.MIN_VALUE;
      this.tenant = null;
   }

}
