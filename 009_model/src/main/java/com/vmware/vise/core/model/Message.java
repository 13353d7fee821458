package com.vmware.vise.core.model;

/**
 * Used for exchanging messages between server and client.
 */
public class Message {

   /**
    * Type of the message.
    */
   public String type;

   /**
    * Actual content of the message.
    */
   public Object payload;

}
