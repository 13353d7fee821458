package com.vmware.vise.data.mutation.impl;

import com.vmware.vise.util.i18n.ResourceUtil;

public class Utils {
   /**
    * Messages are looked up in this bundle through this class's class loader, so the bundle must
    * be visible to that loader.
    */
   private static final String RESOURCE_BUNDLE_NAME = "MutationService";
   /**
    * This key is looked up in the MutationService bundle.
    */
   public static final String OPERATION_STARTED = "operationStarted";

   /**
    * Utility for fetching a localized message.
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key,
         Utils.class.getClassLoader());
   }

   /**
    * Utility for fetching a localized message with arguments.
    */
   public static String getLocalizedString(String key, String[] args) {
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, key, args,
         Utils.class.getClassLoader());
   }
}
