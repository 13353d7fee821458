/*
 * Holds the shared null, exact-type and conversion handling for property transformers; subclasses
 * supply only the target class, the parse step and the default value. The value method handles
 * null first, then passes through data already of the target class, then converts, choosing
 * between default and exception by the two flags.
 */
package com.vmware.vise.data.query.commands.impl;

import com.vmware.vise.data.query.commands.DataFetchCommandFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The abstract transformer class.
 */
abstract class DefaultTransformer implements Transformer {

   private static Log _logger = LogFactory.getLog(
      DataFetchCommandFactory.class);

   abstract protected Object convertToTargetType(Object data) throws Exception;

   abstract protected Object getDefaultValue();

   abstract protected Class<?> getTargetClass();

   @Override
   public Object value(String name, Object data, boolean useDefaultWhenNull,
      boolean useDefaultWhenTypeMismatch) {

      if (data == null) {
         _logger.warn(name + ":Null value is returned from data service. ");
         if (useDefaultWhenNull) {
            return getDefaultValue();
         }
         return null;
      }

      // Exact class match only, so an Integer given to the Long transformer is converted rather
      // than returned.
      if (data.getClass() == getTargetClass()) {
         return data;
      }

      try {
         return convertToTargetType(data);

      } catch (Exception e) {

         if (useDefaultWhenTypeMismatch) {
            return getDefaultValue();
         }
         _logger.warn(name + ":" + data + " can not be converted to "
            + "its type. ");
         // The parse failure is wrapped unchecked, so callers of value see a RuntimeException.
         throw new RuntimeException(e);
      }
   }
}
