package com.vmware.vise.vim.common.vapi.localization;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vim.binding.impl.vmodl.KeyAnyValueImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vise.util.collection.CollectionUtil;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal util class used for localization purposes
 */
public class VapiLocalizationUtil {

   /**
    * <p>
    * Constructs a localizable string with the provided message id and then
    * obtains the localized representation of the message.
    * </p>
    * <p>
    * the method uses i18n framework to get the localized string and
    * will revert to the passed in default message if the localization fails.
    * </p>
    *
    * @param localizableMessage    The localizable message that needs to be localized.
    * @return                      The localized message.
    */
   public static String getLocalizedMessage(LocalizableMessage localizableMessage) {
      String localizedMessage = LocalizationUtil.getLocalizedMessage(localizableMessage.getId(),
            positionalArgsToKeyAnyValues(localizableMessage.getArgs()));
      // A null result or one equal to the message id counts as a failed lookup, and the message's
      // default text is used instead.
      if (!isLocalizedSuccesfully(localizedMessage, localizableMessage)) {
         localizedMessage = localizableMessage.getDefaultMessage();
      }
      return localizedMessage;
   }

   /**
    * <p>
    * Constructs localizable strings with the provided message ids and then
    * obtains the localized representation of the messages.
    * </p>
    * <p>
    * the method uses i18n framework to get the localized string and
    * will revert to the passed in default message if the localization fails.
    * Null entries in the list are skipped.
    * </p>
    *
    * @param localizableMessages    The localizable messages that needs to be localized.
    * @return                       The localized messages.
    */
   public static List<String> getLocalizedMessages(List<LocalizableMessage> localizableMessages) {

      // The arrays are sized to the whole list, so a null entry leaves a null id and null params
      // at its index.
      String[] messageIds = new String[localizableMessages.size()];
      KeyAnyValue[][] params = new KeyAnyValue[localizableMessages.size()][];
      LocalizableMessage tmpMsg = null;
      Set<String> seenIds = new HashSet<String>();
      Set<String> repeatedIds = new HashSet<String>();

      for (int i = 0; i < localizableMessages.size(); i++) {

         tmpMsg = localizableMessages.get(i);
         if (tmpMsg != null) {
            messageIds[i] = tmpMsg.getId();
            if (!seenIds.add(tmpMsg.getId())) {
               repeatedIds.add(tmpMsg.getId());
            }
            params[i] =
                  positionalArgsToKeyAnyValues(localizableMessages.get(i)
                        .getArgs());
         }
      }

      // Results come back keyed by message id, so entries whose id repeats in the list are
      // localized one by one with their own args.
      Map<String, String> map = LocalizationUtil.getLocalizedMessage(
            messageIds, params);

      // Null entries are skipped, so the output can be shorter than the input and its indexes may
      // not line up with it.
      List<String> localizedStrings = new ArrayList<String>();
      for (LocalizableMessage localizableMessage : localizableMessages) {
            if (localizableMessage != null) {
               String localizedMessage = repeatedIds.contains(localizableMessage.getId())
                     ? getLocalizedMessage(localizableMessage)
                     : map.get(localizableMessage.getId());
               if (!isLocalizedSuccesfully(localizedMessage, localizableMessage)) {
                  localizedMessage = localizableMessage.getDefaultMessage();
               }
               localizedStrings.add(localizedMessage);
            }
           }
      return localizedStrings;
   }

   /**
    * Determines if more than the msg ID was returned by i18n framework
    */
   private static Boolean isLocalizedSuccesfully(String localizedMessage,
                                                 LocalizableMessage localizableMessage) {
      return localizedMessage != null
            && !localizedMessage.equals(localizableMessage.getId());
   }

   /**
    * Convert list of positional parameters to list of KeyAnyValue objects.
    * For example, the first parameter is at index 0, the second parameter is at index 1, and so on.
    * The indexes are set to be the "key" property of every KeyAnyValue object and the corresponding
    * arguments are passed as "value" fro the same objects that are returned.
    */
   private static KeyAnyValue[] positionalArgsToKeyAnyValues(
         List<String> args) {
      KeyAnyValue[] keyAnyValues;

      // Null or empty args give an empty array, never null.
      if (CollectionUtil.isNullOrEmpty(args)) {
         keyAnyValues = new KeyAnyValue[0];
      } else {
         // Each key is the argument's position as a decimal string, so ["a","b"] becomes "0"->"a"
         // and "1"->"b".
         keyAnyValues = new KeyAnyValueImpl[args.size()];
         for (int i = 0; i < args.size(); i++) {
            keyAnyValues[i] = new KeyAnyValueImpl();
            keyAnyValues[i].setKey(String.valueOf(i));
            keyAnyValues[i].setValue(args.get(i));
         }
      }
      return keyAnyValues;
   }
}
