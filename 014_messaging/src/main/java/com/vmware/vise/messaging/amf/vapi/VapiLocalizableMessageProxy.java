package com.vmware.vise.messaging.amf.vapi;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vise.vim.common.vapi.localization.LocalizedMessage;
import com.vmware.vise.vim.common.vapi.localization.VapiLocalizationUtil;

import flex.messaging.io.BeanProxy;

/**
 * Custom Blaze DS proxy for vAPI Localizable Message instances
 */
public class VapiLocalizableMessageProxy extends BeanProxy {

   /**
    * Unique id required for serialization
    */
   private static final long serialVersionUID = 8581562489474310961L;

   /**
    * A LocalizableMessage is replaced by a LocalizedMessage holding the resolved string. Every
    * instance, replaced or not, then goes through the BeanProxy default handling.
    */
   @Override
   public Object getInstanceToSerialize(Object instance) {
      // process only known message types explicitly; for everything else,
      // fall back to default proxy BeanProxy functionality
      if(instance instanceof LocalizableMessage) {
         // serialize the vAPI localizable message to
         // a local localization representation
         String localizedMessage =
               VapiLocalizationUtil.getLocalizedMessage(
                     ((LocalizableMessage) instance));
         instance = new LocalizedMessage(localizedMessage);
      }

      return super.getInstanceToSerialize(instance);
   }
}
