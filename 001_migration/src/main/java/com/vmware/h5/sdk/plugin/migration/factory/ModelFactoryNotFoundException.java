package com.vmware.h5.sdk.plugin.migration.factory;

/**
 * Thrown when no ModelFactory is registered for a model class or it cannot be created.
 */
public class ModelFactoryNotFoundException extends Exception {

   private static final long serialVersionUID = 1L;

   public ModelFactoryNotFoundException(final String message) {
      super(message);
   }

   public ModelFactoryNotFoundException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
