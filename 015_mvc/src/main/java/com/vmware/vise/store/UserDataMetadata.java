package com.vmware.vise.store;

/**
 * What identifies a piece of user data and what it is searched by.
 */
public class UserDataMetadata {
   /** The uid of the data. */
   public String uid;
   /** The path (folder) of the data, or null. */
   public String path;
}
