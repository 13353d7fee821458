package com.vmware.vise.vim.vapi.localization;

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
 * Utility class for dealing with VAPI localized messages.
 */
public class VapiLocalizationUtil {

   /**
    * Returns the localized message of a LocalizableMessage. If no translation
    * is found the default message is returned
    *
    * @param message
    *           LocalizableMessage
    * @return String
    */
   public static String getLocalizedMessage(LocalizableMessage message) {
      // A null message throws NullPointerException here. Positional args are keyed by index before
      // lookup.
      String localizedMessage = LocalizationUtil.getLocalizedMessage(
         message.getId(), positionalArgsToKeyAnyValues(message.getArgs()));

      // A null result, or one equal to the id, counts as no translation, so the default message is
      // returned instead.
      if (!isLocalizedSuccesfully(localizedMessage, message)) {
         localizedMessage = message.getDefaultMessage();
      }

      return localizedMessage;
   }

   /**
    * Returns a list with the localized messages of each LocalizableMessage
    *
    * @param messages
    *           List of LocalizableMessage
    *
    * @return List of String
    */
   public static List<String> getLocalizedMessages(
      List<LocalizableMessage> messages) {
      // A null list throws here. Null elements leave null slots in ids and args and are skipped
      // again when the results are assembled.
      int messagesCount = messages.size();
      String[] ids = new String[messagesCount];
      KeyAnyValue[][] args = new KeyAnyValue[messagesCount][];
      Set<String> seenIds = new HashSet<>();
      Set<String> repeatedIds = new HashSet<>();

      // prepare arguments
      for(int i = 0; i < messagesCount; ++i) {
         LocalizableMessage message = messages.get(i);
         if (message != null) {
            ids[i] = message.getId();
            if (!seenIds.add(ids[i])) {
               repeatedIds.add(ids[i]);
            }
            args[i] = positionalArgsToKeyAnyValues(message.getArgs());
         }
      }

      // retrieve localized messages
      Map<String, String> locMessages = LocalizationUtil
         .getLocalizedMessage(ids, args);

      // assemble the list back from the LocalizableMessages,
      // preserving the order
      List<String> results = new ArrayList<>();
      // One result per non-null message, so with nulls present the output is shorter and indices
      // no longer match the input.
      for(LocalizableMessage message :  messages) {
         if (message != null) {
            String id = message.getId();
            // Results are keyed by id, so a message whose id repeats is localized on its own
            // with its args.
            String localizedMessage = repeatedIds.contains(id)
               ? getLocalizedMessage(message) : locMessages.get(id);

            if (!isLocalizedSuccesfully(localizedMessage, message)) {
               localizedMessage = message.getDefaultMessage();
            }
            results.add(localizedMessage);
         }
      }
      return results;
   }

   /**
    * Returns true if a LocalizableMessage has been successfully and completely
    * localized, false otherwise.
    *
    * @param localizedMessage
    *           String with a localized message
    * @param message
    *           LocalizableMessage
    * @return Boolean
    */
   private static Boolean isLocalizedSuccesfully(String localizedMessage,
      LocalizableMessage message) {
      // A lookup that echoes the id back is treated as a miss.
      return localizedMessage != null
               && !localizedMessage.equals(message.getId());
   }

   /**
    * Returns a KeyAnyValue placeholder with the index and the value
    *
    * @param args
    *           List of runtimeArguments
    * @return KeyAnyValue[]
    */
   private static KeyAnyValue[] positionalArgsToKeyAnyValues(List<String> args) {
      // Null and empty both give an empty array, never null.
      if (CollectionUtil.isNullOrEmpty(args)) {
         return new KeyAnyValue[0];
      }

      KeyAnyValueImpl[] retVal = new KeyAnyValueImpl[args.size()];
      for(int i = 0; i < args.size(); ++i) {
         retVal[i] = new KeyAnyValueImpl();
         // Keys are zero-based positions: args [a, b] become {"0": a, "1": b}.
         retVal[i].setKey(String.valueOf(i));
         retVal[i].setValue(args.get(i));
      }
      return retVal;
   }

}
