package com.vmware.vise.util.i18n;

import java.util.Locale;

/**
 * Looks up localized messages by key, in one locale.
 */
public interface MessageLocalizer {

   /**
    * @return the locale the messages are given in
    */
   Locale getLocale();

   /**
    * @return the message of the key, or null if there is none
    */
   String getMessage(String key);

   /**
    * @return the message of the key with its placeholders replaced by the
    *    arguments, or null if there is none
    */
   String getMessage(String key, String[] args);
}
