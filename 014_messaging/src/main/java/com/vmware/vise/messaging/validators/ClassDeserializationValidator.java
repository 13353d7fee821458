/*
 * Keeps the Flex messaging base validator's deserialization decision unchanged and only adds a
 * warning log whenever it rejects a non-null class.
 */
package com.vmware.vise.messaging.validators;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that logs a warning when a validation fails.
 */
public class ClassDeserializationValidator extends
      flex.messaging.validators.ClassDeserializationValidator {

   private static final Log _logger = LogFactory
                                       .getLog(ClassDeserializationValidator.class);

   @Override
   public boolean validateCreation(Class<?> cls) {
      boolean result = super.validateCreation(cls);
      // The null check keeps getName from throwing when there is no class to name.
      if (!result && cls != null) {
         _logger.warn("Deserialization skipped for type " + cls.getName());
      }
      // The base result is returned as is, so logging never changes which classes are allowed.
      return result;
   }
}
