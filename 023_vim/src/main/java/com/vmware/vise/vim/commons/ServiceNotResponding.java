package com.vmware.vise.vim.commons;

public class ServiceNotResponding extends Exception {
   private static final long serialVersionUID = 1L;
   private static final String SERVER_NOT_RESPONDING_ERROR = MixedUtil
      .getLocalizedString("serviceNotResponding");
   public ServiceNotResponding(String serviceName) {
      super(formatMessage(serviceName));
   }

   /**
    * The service name is substituted into the localized template. The resulting text is
    * returned as the message.
    */
   private static String formatMessage(String serviceName) {
      return String.format(SERVER_NOT_RESPONDING_ERROR, serviceName);
   }
}
