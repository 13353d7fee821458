package com.vmware.h5.sdk.plugin.migration.file;

/**
 * Thrown when a sprite image cannot be built.
 */
public class SpriteImageCreationException extends Exception {

   private static final long serialVersionUID = 1L;

   public SpriteImageCreationException(final String message) {
      super(message);
   }
}
