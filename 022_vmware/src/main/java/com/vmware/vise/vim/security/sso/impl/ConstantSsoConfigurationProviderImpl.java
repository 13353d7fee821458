package com.vmware.vise.vim.security.sso.impl;

import com.vmware.vise.vim.security.sso.SsoConfigurationProvider;
import com.vmware.vise.vim.security.sso.exception.SsoServiceRuntimeException;

import org.apache.commons.lang.Validate;

/**
 * An implementation of {@link SsoConfigurationProvider} that returns
 * a constant clock tolerance.
 */
public class ConstantSsoConfigurationProviderImpl implements SsoConfigurationProvider {

   private final long _clockToleranceInSeconds;

   /**
    * Constructs an instance of this class.
    *
    * @param clockToleranceInSeconds the clock tolerance in seconds to return when this object is asked to return it. Must not be negative.
    */
   public ConstantSsoConfigurationProviderImpl(final long clockToleranceInSeconds) {
      // Zero is accepted. A negative tolerance throws IllegalArgumentException here, so
      // getClockToleranceInSeconds never returns a negative value.
      Validate.isTrue(clockToleranceInSeconds >= 0, "clockToleranceInSeconds must be >= 0: ", clockToleranceInSeconds);
      _clockToleranceInSeconds = clockToleranceInSeconds;
   }

   @Override
   public long getClockToleranceInSeconds() throws SsoServiceRuntimeException {
      return _clockToleranceInSeconds;
   }

   /**
    * Nothing to reload, since the value is fixed for the object's lifetime.
    */
   @Override
   public void refresh() {
      // do nothing
   }

}
