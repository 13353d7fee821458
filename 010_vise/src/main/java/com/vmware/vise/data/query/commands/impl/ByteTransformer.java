/*
 * Supplies the Byte parse step and zero default for the shared transformer logic.
 */
package com.vmware.vise.data.query.commands.impl;

/**
 * Transforms property values to Byte.
 */
class ByteTransformer extends DefaultTransformer {

   @Override
   protected Object convertToTargetType(Object value) throws Exception {
      // "300" is out of range and throws; the base class handles that.
      return Byte.parseByte(String.valueOf(value));
   }

   @Override
   protected Object getDefaultValue() {
      return (byte) 0;
   }

   @Override
   protected Class<?> getTargetClass() {
      return Byte.class;
   }

}
