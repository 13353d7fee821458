/*
 * Converts property values to Integer, defaulting to 0.
 */
package com.vmware.vise.data.query.commands.impl;

class IntegerTransformer extends DefaultTransformer {

   @Override
   protected Object convertToTargetType(Object value) throws Exception {
      // A Long 12 becomes "12" and parses; "12.5" throws and the base class handles it.
      return Integer.parseInt(String.valueOf(value));
   }

   @Override
   protected Object getDefaultValue() {
      return 0;
   }

   @Override
   protected Class<?> getTargetClass() {
      return Integer.class;
   }
}
