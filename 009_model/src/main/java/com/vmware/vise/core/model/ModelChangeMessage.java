package com.vmware.vise.core.model;

/**
 * The message that tells the clients an object changed; its payload is the
 * ObjectChangeInfo.
 */
public class ModelChangeMessage extends Message {
   /** The message type. */
   public static final String TYPE = "modelChange";

   public ModelChangeMessage() {
      type = TYPE;
   }

   /**
    * Sets the change as the payload.
    */
   public void setObjectChangeInfo(ObjectChangeInfo changeInfo) {
      payload = changeInfo;
   }

   /**
    * The change carried by this message.
    */
   public ObjectChangeInfo getObjectChangeInfo() {
      return (ObjectChangeInfo) payload;
   }
}
