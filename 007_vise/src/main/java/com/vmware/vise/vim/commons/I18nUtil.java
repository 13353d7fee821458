package com.vmware.vise.vim.commons;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Localized strings of the vim commons layer, from its "VimCommons" resources.
 */
public class I18nUtil {

   private static final String VIM_COMMONS_STRINGS = "VimCommons";

   /**
    * @param key the message key
    * @return the localized string of the key
    */
   public static String getLocalizedString(String key) {
      return ResourceUtil.getString(VIM_COMMONS_STRINGS, key, I18nUtil.class.getClassLoader());
   }

   /**
    * @param key the message key
    * @param args the arguments of the message
    * @return the localized string of the key, with its {n} placeholders filled
    */
   public static String getLocalizedString(String key, Object... args) {
      String[] strArgs = new String[args.length];
      for (int i = 0; i < args.length; i++) {
         strArgs[i] = String.valueOf(args[i]);
      }
      return ResourceUtil.getString(VIM_COMMONS_STRINGS, key, strArgs,
            I18nUtil.class.getClassLoader());
   }
}
