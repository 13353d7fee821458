package com.vmware.vise.vim.vapi.localization;

import com.vmware.vapi.std.LocalizableMessage;

import flex.messaging.io.BeanProxy;

/**
 * For an instance of LocalizableMessage returns a new LocalizedMessage
 * that contains the localized message.
 *
 * See {@link LocalizedMessage#msg} for details.
 */
public class VapiLocalizableMessageProxy extends BeanProxy {

   private static final long serialVersionUID = 8581562489474310961L;

   @Override
   public Object getInstanceToSerialize(Object inspectedObject) {
      Object objectToSerialize = inspectedObject;
      // Only LocalizableMessage instances are replaced; every other object goes to the base proxy
      // unchanged.
      if (inspectedObject instanceof LocalizableMessage) {
         String localizedMessage = VapiLocalizationUtil
            .getLocalizedMessage((LocalizableMessage) inspectedObject);
         objectToSerialize = new LocalizedMessage(localizedMessage);
      }
      // The substitute still passes through the base bean serialization.
      return super.getInstanceToSerialize(objectToSerialize);
   }

}
