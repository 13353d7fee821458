package com.vmware.vise.vim.vapi.error;

import java.util.List;

/**
 * A vAPI error as the client receives it: the composed message and the localized messages.
 */
public class VapiException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   private List<String> _messages;

   public VapiException(String message) {
      super(message);
   }

   /** The localized messages of the error; null if it had none. */
   public List<String> getMessages() {
      return _messages;
   }

   public void setMessages(List<String> messages) {
      _messages = messages;
   }
}
