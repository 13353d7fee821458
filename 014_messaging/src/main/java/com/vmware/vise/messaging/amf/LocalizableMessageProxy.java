/*
 * Before a VMODL LocalizableMessage is written, replaces its message with the server-side
 * localized text for its key and arguments. All boxing behaviour is inherited from
 * DataObjectProxy.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

/**
 * Helper class for (de)serializing LocalizableMessage objects
 */
public class LocalizableMessageProxy extends DataObjectProxy {

   static final long serialVersionUID = -5544071967599096901L;

   public LocalizableMessageProxy() {
      this(null);
   }

   /** {@inheritDoc} */
   public LocalizableMessageProxy(Object instance) {
      super(instance);
   }

   /**
    * {@inheritDoc}
    * 
    * Sets the instance (LocalizableMessage) message to the server side
    * localized one.
    */
   @Override
   public Object getInstanceToSerialize(Object instance) {
      if (instance instanceof LocalizableMessage) {
         LocalizableMessage lmsg = ((LocalizableMessage) instance);
         String msg = LocalizationUtil.getLocalizedMessage(lmsg.getKey(), 
               lmsg.getArg());
         // A null result, or one equal to the key, counts as no translation, and the existing
         // message is kept; otherwise the instance itself is modified.
         if (msg != null && !msg.equals(lmsg.getKey())) {
            lmsg.setMessage(msg);
         }         
      }
      return instance;
   }
}
