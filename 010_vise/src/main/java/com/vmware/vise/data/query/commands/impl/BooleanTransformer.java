/*
 * Converts property values to Boolean, defaulting to false.
 */
package com.vmware.vise.data.query.commands.impl;

class BooleanTransformer extends DefaultTransformer {

   @Override
   protected Object convertToTargetType(Object value) throws Exception {
      // Only "true", in any letter case, parses as true; "yes" gives false, and no error is
      // raised.
      return Boolean.parseBoolean(String.valueOf(value));
   }

   @Override
   protected Object getDefaultValue() {
      return Boolean.FALSE;
   }

   @Override
   protected Class<?> getTargetClass() {
      return Boolean.class;
   }
}
