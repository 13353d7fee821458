package com.vmware.vise.reporting.util;

import com.vmware.vim.binding.vim.UserSession;

/**
 * Defines a {@link Principal} backed by a {@link VcHandler}.
 * 
 */
public class Principal implements java.security.Principal {

   /** The underlying session info */
   private VcHandler _vcHandler;

   /**
    * Constructs a new instance.
    * 
    * @param handler
    *           the underlying vc connection
    */
   public Principal(VcHandler handler) {
      _vcHandler = handler;
   }

   /**
    * {@inheritDoc} For {@link Principal}, this is the full name of the user
    * 
    * @return full name of the user
    */
   @Override
   public String getName() {
      // Requires the handler to have logged in first. Until a login method on VcHandler succeeds,
      // the session is null and this call throws NullPointerException.
      return getUserSession().getFullName();
   }

   /**
    * Returns the underlying {@link UserSession} for this {@link Principal}
    * 
    * @return {@link UserSession}
    */
   public UserSession getUserSession() {
      // Read from the handler on every call, so this reflects the most recent login made through
      // it.
      return _vcHandler.getUserSession();
   }

   /**
    * Returns the underlying {@link VcHandler} for this {@link Principal}
    * 
    * @return {@link VcHandler}
    */
   public VcHandler getVcHandler() {
      return _vcHandler;
   }
}
