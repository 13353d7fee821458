/*
 * Supplies DefaultTransformer's Short hooks: it parses the value's string form, so "12" becomes
 * 12, and uses (short) 0 as the default.
 */
package com.vmware.vise.data.query.commands.impl;

class ShortTransformer extends DefaultTransformer {

   @Override
   protected Object convertToTargetType(Object object) throws Exception {
      return Short.parseShort(String.valueOf(object));
   }

   @Override
   protected Object getDefaultValue() {
      return (short) 0;
   }

   @Override
   protected Class<?> getTargetClass() {
      return Short.class;
   }

}
