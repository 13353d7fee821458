package com.vmware.vise.data.provider;

/**
 * No registered provider has a method of the given name that takes the given arguments.
 */
public class ProviderMethodNotFoundException extends Exception {
   private static final long serialVersionUID = 1L;

   public ProviderMethodNotFoundException(String message) {
      super(message);
   }
}
