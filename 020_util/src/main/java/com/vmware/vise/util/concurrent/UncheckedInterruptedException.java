package com.vmware.vise.util.concurrent;

import com.vmware.vise.util.ValidationUtil;

/**
 * Unchecked {@link InterruptedException} wrapper.
 * Allows re-throw InterruptedException in methods that don't throw this exception.
 *
 */
public class UncheckedInterruptedException extends RuntimeException {
   private final InterruptedException _cause;

   public UncheckedInterruptedException(InterruptedException cause) {
      // The cause is required. getCause narrows the return type, so callers get the
      // InterruptedException without a cast.
      ValidationUtil.paramsNotNull(cause);
      _cause = cause;
   }

   /**
    * Returns the InterruptedException that caused this {@link UncheckedInterruptedException}
    */
   @Override
   public InterruptedException getCause() {
      return _cause;
   }
}
