package com.vmware.vise.util.messaging.impl;

import com.vmware.vise.core.model.Message;
import com.vmware.vise.util.messaging.MessagingService;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends messages to the client of the current HTTP session: each session keeps the messages for
 * its client in a bounded queue (the session attribute {@link #MESSAGES}), oldest first; when it
 * is full the oldest goes. Without a session on the thread there is no client, and the message
 * is dropped.
 */
public class SessionMessagingService implements MessagingService {

   /** The session attribute that holds the queue of the client's messages. */
   public static final String MESSAGES = SessionMessagingService.class.getName() + ".messages";

   private static final Log _logger = LogFactory.getLog(SessionMessagingService.class);

   private final int _capacity;

   /**
    * @param capacity the most messages a session keeps
    */
   public SessionMessagingService(int capacity) {
      if (capacity < 1) {
         throw new IllegalArgumentException("Capacity must be positive: " + capacity);
      }
      _capacity = capacity;
   }

   @Override
   @SuppressWarnings("unchecked")
   public void sendMessage(Message message) {
      HttpSession session = SessionUtil.getHttpSession(false);
      if (session == null) {
         _logger.debug("No client session; message dropped: " + message.type);
         return;
      }
      Deque<Message> messages;
      synchronized (session) {
         messages = (Deque<Message>) session.getAttribute(MESSAGES);
         if (messages == null) {
            messages = new ConcurrentLinkedDeque<Message>();
            session.setAttribute(MESSAGES, messages);
         }
      }
      messages.addLast(message);
      while (messages.size() > _capacity) {
         messages.pollFirst();
      }
   }
}
