/*
 * Converts property values to Float, defaulting to 0.0f.
 */
package com.vmware.vise.data.query.commands.impl;

class FloatTransformer extends DefaultTransformer {

   @Override
   protected Object convertToTargetType(Object value) throws Exception {
      // Text like "abc" throws NumberFormatException, left to the base class to map or rethrow.
      return Float.parseFloat(String.valueOf(value));
   }

   @Override
   protected Object getDefaultValue() {
      return 0.0f;
   }

   @Override
   protected Class<?> getTargetClass() {
      return Float.class;
   }
}
