package com.vmware.vise.vim.commons;

/**
 * Told each time a session with a VC is authenticated.
 */
public interface VcSessionListener {

   /**
    * @param serviceGuid the guid of the VC whose session was authenticated
    */
   void sessionAuthenticated(String serviceGuid);
}
