package com.vmware.vise.vim.security.data;

import com.vmware.vise.core.model.data;

/**
 * An object to store provider information, the full provider name and the providerId.
 *
 *
 */
@data(base = "Object")
public class RoleProviderData {
   /** Localized information */
   public String label;

   /** Version (v1, v2, ...) */
   public String version;

   /**
    * Typed as Object, so any kind of provider reference can be carried here.
    */
   public Object provider;

}
