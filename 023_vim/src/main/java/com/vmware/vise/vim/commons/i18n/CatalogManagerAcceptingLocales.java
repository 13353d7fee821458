package com.vmware.vise.vim.commons.i18n;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

import java.util.Locale;
import java.util.Map;

/**
 * Manages the underlying i18n catalogs and provides the public interface
 * for obtaining localized messages from these catalogs.
 * This interface enables to pass a locale and retrieve message in this locale.
 */
public interface CatalogManagerAcceptingLocales {

   /**
    * Obtain the localized message given a message id, parameter list and a locale.
    *
    * @param messageObjectId        the qualified identifier for this localizable message
    * @param keyAnyValueParams      if objecId contains parameter placeholders, these parameters are substituted
    * @param level                  the level of the requested message
    * @param locale                 the locale the message should be found
    * @return the localized message, if it can be acquired, otherwise the objectId itself
    */
   String getLocalizedMessage(String messageObjectId, KeyAnyValue[] keyAnyValueParams, int level, Locale locale);

   /**
    * Obtain the localized message given an array of message ids and their
    * corresponding parameter lists and a locale.
    *
    * @param messageObjectIds       the qualified identifiers for each localizable message
    * @param keyAnyValueParams      if the objectIds contains parameter placeholders, these parameters are substituted
    * @param level                  the level of the requested message
    * @param locale                 the locale the message should be found
    * @return a map of messageObjectIds for keys and their localized messages for values,
    *         if the message cannot be localized, the message ID will be used as the value in the Map
    */
   Map<String, String> getLocalizedMessage(String messageObjectIds[],
         KeyAnyValue[][] keyAnyValueParams, int level, Locale locale);

}
