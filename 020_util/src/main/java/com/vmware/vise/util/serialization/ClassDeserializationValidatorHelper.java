package com.vmware.vise.util.serialization;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import flex.messaging.validators.ClassDeserializationValidator;

/**
 * Extends the list of the classes that a message broker may deserialize
 * with whole packages.
 */
public class ClassDeserializationValidatorHelper {

   private final ClassDeserializationValidator _validator;

   private final Set<String> _allowedPackages = new HashSet<String>();

   /**
    * @param validator the validator of the message broker to extend
    */
   public ClassDeserializationValidatorHelper(ClassDeserializationValidator validator) {
      if (validator == null) {
         throw new IllegalArgumentException("The validator should not be null.");
      }
      _validator = validator;
   }

   /**
    * Allows the classes of the packages (and their subpackages) to be deserialized.
    *
    * @param packageNames package names such as <code>com.example.model</code>
    */
   public synchronized void addAllowClassPatterns(Collection<String> packageNames) {
      if (packageNames == null) {
         return;
      }
      for (String packageName : packageNames) {
         if (packageName != null && _allowedPackages.add(packageName)) {
            _validator.addAllowClassPattern(packageName.replace(".", "\\.") + "\\..*");
         }
      }
   }
}
