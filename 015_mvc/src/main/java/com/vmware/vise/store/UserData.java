package com.vmware.vise.store;

/**
 * A piece of user data: its metadata and its value.
 */
public class UserData {
   /** Its uid and path. */
   public UserDataMetadata metadata;
   /** The value (a string, a map or a list). */
   public Object value;
   /** Who else may read it, or null. */
   public Permission[] sharedPermissions;
}
