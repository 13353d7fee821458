/*
 * Checked exception whose message is a localized template, loaded once at class initialization,
 * with the unresponsive service URL substituted into it by String.format.
 */
package com.vmware.vise.vim.commons;

public class ServiceNotResponding extends Exception {
   private static final long serialVersionUID = 1L;
   private final static String SERVER_NOT_RESPONDING_ERROR =
           MixedUtil
                   .getLocalizedString("serviceNotResponding");

   public ServiceNotResponding(String serviceUrl) {
      super(formatMessage(serviceUrl));
   }

   private static String formatMessage(String serviceUrl) {
      // String.format ignores surplus arguments, so a template without a placeholder yields its
      // text without the URL.
      return String.format(SERVER_NOT_RESPONDING_ERROR, serviceUrl);
   }
}
