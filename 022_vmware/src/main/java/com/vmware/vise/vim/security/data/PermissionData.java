package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * A value type class to hold Permission Data
 * Used to serialize/ deserialize JSON permission data from the UI
 */

@data
public class PermissionData extends DataObjectImpl {

   private static final long serialVersionUID = -1L;

   /** Used to help in identifying duplicate permissions
    * The id will be in the form entity_name:principal_name_as_it_appears_in_UI */
   public String id;

   /**
    * Only entity and roleId are marked optional. Principal, group and propagate are expected on
    * every permission.
    */
   @optional
   public Object entity;

   public String principal;

   public boolean group;

   @optional
   public String roleId;

   public boolean propagate;

}
