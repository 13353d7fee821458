package com.vmware.vise.vim.commons.vcservice.impl;

/**
 * The authentication states of a VC service. A service starts NOT_AUTHENTICATED, moves to
 * AUTHENTICATING while a login runs, then to AUTHENTICATED or back to NOT_AUTHENTICATED; an
 * AUTHENTICATED service whose session is lost goes back to NOT_AUTHENTICATED. LOGGED_OUT can be
 * reached from every other state and is final.
 */
public enum AuthenticationState {
   NOT_AUTHENTICATED, AUTHENTICATING, AUTHENTICATED, LOGGED_OUT;

   /**
    * @return whether a service may move from one state to the other
    */
   public static boolean isTransitionOk(AuthenticationState from, AuthenticationState to) {
      if (from == LOGGED_OUT || from == to) {
         return false;
      }
      switch (to) {
      case LOGGED_OUT:
         return true;
      case AUTHENTICATING:
         return from == NOT_AUTHENTICATED;
      case AUTHENTICATED:
         return from == AUTHENTICATING;
      case NOT_AUTHENTICATED:
         return from == AUTHENTICATING || from == AUTHENTICATED;
      default:
         return false;
      }
   }
}
