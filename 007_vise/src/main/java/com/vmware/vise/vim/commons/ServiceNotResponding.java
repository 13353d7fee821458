package com.vmware.vise.vim.commons;

import com.vmware.vise.util.i18n.ResourceUtil;

public class ServiceNotResponding extends Exception {
   private static final long serialVersionUID = 1L;
   /**
    * Read once when the class loads, so later locale changes never affect this template.
    */
   private final static String SERVER_NOT_RRESPONDING_ERROR =
           MixedUtil
                   .getLocalizedString("serviceNotResponding");

   public ServiceNotResponding(String serviceUrl) {
      super(formatMessage(serviceUrl));
   }

   private static String formatMessage(String serviceUrl) {
      // The formatted message, not a fixed key, is looked up in the VimServices bundle.
      return ResourceUtil.getString("VimServices",
              String.format(SERVER_NOT_RRESPONDING_ERROR, serviceUrl),
              ServiceNotResponding.class.getClassLoader());
   }
}
