/*
 * Converts property values to Long, defaulting to 0L.
 */
package com.vmware.vise.data.query.commands.impl;

class LongTransformer extends DefaultTransformer {

   @Override
   protected Object convertToTargetType(Object value) throws Exception {
      // An Integer 7 becomes "7" and parses to 7L; non-numeric text throws.
      return Long.parseLong(String.valueOf(value));
   }

   @Override
   protected Object getDefaultValue() {
      return 0L;
   }

   @Override
   protected Class<?> getTargetClass() {
      return Long.class;
   }
}
