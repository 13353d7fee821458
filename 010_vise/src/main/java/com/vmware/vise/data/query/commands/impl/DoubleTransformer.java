/*
 * Converts property values to Double, defaulting to 0.0.
 */
package com.vmware.vise.data.query.commands.impl;

class DoubleTransformer extends DefaultTransformer {

   @Override
   protected Object convertToTargetType(Object value) throws Exception {
      // Goes through the string form, so Integer 5 becomes "5" and then 5.0.
      return Double.parseDouble(String.valueOf(value));
   }

   @Override
   protected Object getDefaultValue() {
      return 0.0d;
   }

   @Override
   protected Class<?> getTargetClass() {
      return Double.class;
   }
}
