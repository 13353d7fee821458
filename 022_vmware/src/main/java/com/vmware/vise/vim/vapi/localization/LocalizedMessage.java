package com.vmware.vise.vim.vapi.localization;

/**
 * Holds an already localized message in the 'msg' property. It is
 * serialized in place of a LocalizableMessage.
 *
 * See also VapiLocalizableMessageProxy.
 */
public class LocalizedMessage {
   public String msg;

   /**
    * Leaves msg null until it is assigned.
    */
   public LocalizedMessage() {

   }

   public LocalizedMessage(String msg) {
      this.msg = msg;
   }
}
