package com.vmware.vise.messaging.amf.vapi;

import com.vmware.vise.messaging.amf.DataObjectProxy;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.common.vapi.error.VapiException;
import com.vmware.vise.vim.common.vapi.localization.VapiLocalizationUtil;

import java.util.List;

/**
 * Blaze-DS custom proxy to handle Error structure instances
 */
public class VapiStructureProxy extends DataObjectProxy {
   /**
    * Unique id required for serialization
    */
   private static final long serialVersionUID = 8691714664322894259L;

   /**
    * Unlike the localizable message proxy, this does not call super. Instances that are not an
    * Error are returned as they are.
    */
   @Override
   public Object getInstanceToSerialize(Object instance) {
      // process only vAPI Error structures; everything else
      // is returned unchanged
      if(instance instanceof com.vmware.vapi.std.errors.Error) {
         // serialize the vAPI Error structure representation to
         // a locally localized exception
         instance = processVapiError(
               (com.vmware.vapi.std.errors.Error) instance);
      }
      return instance;
   }

   /**
    * Map vAPI Error structure to a java exception
    * carrying the localized messages.
    * @param vapiError error structure object
    * @return java exception representing the vAPI Error structure
    */
   private VapiException processVapiError(
         com.vmware.vapi.std.errors.Error vapiError) {
      String message = vapiError.getMessage();
      List messages = vapiError.getMessages();
      // This stays null when the Error carries no messages. In that case the exception gets the
      // original message and null messages.
      List<String> localizedMessages = null;

      if(!ArrayUtil.isNullOrEmpty(messages)) {
         localizedMessages =
               VapiLocalizationUtil.getLocalizedMessages(messages);

         // If localization returns nothing, the original message is kept, but the empty or null
         // list is still set on the exception.
         if(!ArrayUtil.isNullOrEmpty(localizedMessages)) {
            // add debug information to the message
            // to provide more child exception information
            message = compileMessage(localizedMessages);
         }
      }

      VapiException vapiOperationException = new VapiException(message);
      vapiOperationException.setMessages(localizedMessages);

      return vapiOperationException;
   }

   /**
    * The list must not be empty, because get(0) runs unconditionally. For example, ["A", "B"]
    * gives "A\n<cause label>\nB\n", while ["A"] gives just "A" with no trailing line break.
    */
   private String compileMessage(List<String> localizedMessages) {
      StringBuilder builder = new StringBuilder();
      builder.append(localizedMessages.get(0));

      for(int i = 1; i < localizedMessages.size(); i++) {
         // add line break for readability
         builder.append("\n");
         // add cause localized label header
         builder.append(ResourceUtil.getString(
               "amfext",
               "VapiStructureProxy.cause"));
         // add line break for readability
         builder.append("\n");
         // append localized child message
         builder.append(localizedMessages.get(i));
         // add line break for readability
         builder.append("\n");
      }

      return builder.toString();
   }
}
