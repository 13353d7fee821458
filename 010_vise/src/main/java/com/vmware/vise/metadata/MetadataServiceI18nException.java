package com.vmware.vise.metadata;

/**
 * A descriptor could not be localized.
 */
public class MetadataServiceI18nException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   private final transient Descriptor _descriptor;

   public MetadataServiceI18nException(String message, Descriptor descriptor) {
      super(message);
      _descriptor = descriptor;
   }

   /**
    * The descriptor that failed.
    */
   public Descriptor getDescriptor() {
      return _descriptor;
   }
}
