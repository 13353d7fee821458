package com.vmware.vise.usersession;

/**
 * A server the user session is connected to.
 */
public class ServerInfo implements Cloneable {

   /** The URL of the server. */
   public volatile String serviceUrl;
}
