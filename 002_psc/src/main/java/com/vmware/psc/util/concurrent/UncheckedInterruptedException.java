package com.vmware.psc.util.concurrent;

import com.vmware.psc.util.ValidationUtil;

import javax.annotation.Nonnull;

/**
 * Class that will wrap {@code InterruptedException} into {@code RuntimeException}.
 */
public class UncheckedInterruptedException extends RuntimeException {
  private final InterruptedException _cause;

  /**
   * Creates {@code UncheckedInterruptedException} with {@code InterruptedException} given by {@code cause}.
   * @param cause - the wrapped exception. Not allowed to be {@code null}.
   * @throws IllegalArgumentException if {@code cause} is {@code null}.
   */
  public UncheckedInterruptedException(@Nonnull InterruptedException cause) {
    // Checked before storing, so getCause never returns null.
    ValidationUtil.paramsNotNull(cause);
    _cause = cause;
  }

  /**
   * The cause is held in this class's own field rather than passed to the superclass. Overriding
   * getCause is what exposes it, with the narrower InterruptedException type.
   */
  @Override
  @Nonnull
  public InterruptedException getCause() {
    return _cause;
  }
}
