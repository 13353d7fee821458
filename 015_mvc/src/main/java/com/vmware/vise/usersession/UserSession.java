package com.vmware.vise.usersession;

/**
 * The session of the logged-in user, sent as a Json object.
 */
public class UserSession {

   /**
    * The name of the logged-in user.
    */
   public String userName;
}
