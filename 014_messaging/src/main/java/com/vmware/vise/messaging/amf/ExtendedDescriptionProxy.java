/*
 * Localizes ExtendedDescription objects before serialization by looking up "<prefix>.label" and
 * "<prefix>.summary" under the description's message catalog key prefix, passing along its message
 * arguments; any other instance is returned unchanged.
 */
package com.vmware.vise.messaging.amf;

import com.vmware.vim.binding.vim.ExtendedDescription;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

public class ExtendedDescriptionProxy extends DataObjectProxy {
   static final long serialVersionUID = 1658678480440064829L;

   public ExtendedDescriptionProxy() {
      this(null);
   }

   public ExtendedDescriptionProxy(final Object defaultInstance) {
      super(defaultInstance);
   }

   /**
    * @see DataObjectProxy#getInstanceToSerialize(Object)
    */
   @Override
   public Object getInstanceToSerialize(final Object instance) {
      if (instance instanceof ExtendedDescription) {
         ExtendedDescription description = (ExtendedDescription) instance;

         // Both fields are overwritten with whatever the lookup returns, with no fallback to the
         // previous text.
         description.setLabel(LocalizationUtil.getLocalizedMessage(
               description.messageCatalogKeyPrefix + ".label",
               description.messageArg));

         description.setSummary(LocalizationUtil.getLocalizedMessage(
               description.messageCatalogKeyPrefix + ".summary",
               description.messageArg));

         return description;
      }

      return instance;
   }
}
