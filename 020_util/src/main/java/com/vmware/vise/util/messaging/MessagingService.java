package com.vmware.vise.util.messaging;

import com.vmware.vise.core.model.Message;

/**
 * Pushes messages from the server to the client.
 */
public interface MessagingService {

   /**
    * Sends the message to the client of the current session.
    */
   void sendMessage(Message message);
}
