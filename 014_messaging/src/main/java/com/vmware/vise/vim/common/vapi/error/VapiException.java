package com.vmware.vise.vim.common.vapi.error;

import java.util.List;

/**
 * The error of a vAPI operation as the client receives it: its message and the localized
 * messages of the error and its causes.
 */
public class VapiException extends Exception {

   private static final long serialVersionUID = 1L;

   private List<String> _messages;

   public VapiException(String message) {
      super(message);
   }

   /**
    * @return the localized messages, the error's first; may be null
    */
   public List<String> getMessages() {
      return _messages;
   }

   public void setMessages(List<String> messages) {
      _messages = messages;
   }
}
