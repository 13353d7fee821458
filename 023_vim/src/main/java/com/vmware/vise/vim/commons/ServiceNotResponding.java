package com.vmware.vise.vim.commons;

import com.vmware.vise.util.i18n.ResourceUtil;

public class ServiceNotResponding extends Exception {
   private static final long serialVersionUID = 1L;
   private static final String SERVER_NOT_RRESPONDING_ERROR = MixedUtil
      .getLocalizedString("serviceNotResponding");
   public ServiceNotResponding(String serviceName) {
      super(formatMessage(serviceName));
   }

   /**
    * The service name is substituted into the localized template. The resulting text is then
    * looked up as a key in the "VimServices" bundle.
    */
   private static String formatMessage(String serviceName) {
      return ResourceUtil.getString("VimServices",
         String.format(SERVER_NOT_RRESPONDING_ERROR, serviceName),
         ServiceNotResponding.class.getClassLoader());
   }
}
