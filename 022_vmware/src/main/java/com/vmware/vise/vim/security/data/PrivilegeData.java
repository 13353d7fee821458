package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vise.core.model.data;

/**
* This class represents the data representation of a privilege
* 
* It is created out of beans which get serialized and pushed out to the UI.
* 
* 
* @param id
*           unique identifier of the privilege
* 
* @param group
*           privilege group under which the privilege belongs
* 
* @param onParent
*           onParent flag value of the privilege
* 
* @param name
*           name of the privilege
*          
* 
* @param description
*           name describing the privilege
* 
* @param version
*           the version of the privilege
*/
@data
public class PrivilegeData extends DynamicDataImpl {

   private static final long serialVersionUID = 1L;

   public String id;
   public String group;
   public boolean onParent;
   public String name;
   public String description;
   public long version;

   /**
    * An empty instance, filled in by the caller.
    */
   public PrivilegeData() {
      this.version = Long.MIN_VALUE;
   }

   /**
    * Copies id, group, onParent and name from the vim privilege; description is left null.
    */
   public PrivilegeData(AuthorizationManager.Privilege priv) {
      this.id = priv.getPrivId();
      this.group = priv.getPrivGroupName();
      this.onParent = priv.isOnParent();
      this.name = priv.getName();
      this.description = null;
      // Long.MIN_VALUE is the smallest long, so any other version compares greater.
      this.version = Long.MIN_VALUE;
   }
}
