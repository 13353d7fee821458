package com.vmware.vise.vim.security.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

/**
 * A PermissionInfo object that holds the simple permission object together with the label for the 
 * principal.
 */
@data
public class PermissionInfo extends DataObjectImpl {

   /**
    * Wraps one PermissionData with a display label. The label may be absent, but the permission is
    * not marked optional.
    */
   private static final long   serialVersionUID = -1L;
   
   /** A permission to be passed to other methods */
   public PermissionData permission;

   /** Principal label */
   @optional
   public String label;
}
