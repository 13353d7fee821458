package com.vmware.vise.vim.commons.vcservice;

import javax.annotation.Nonnull;

/**
 * Tells whether a VC is compatible with this client.
 */
public interface VcServiceCompatibilityChecker {

   /**
    * @throws CompatibilityException when the check itself cannot be made
    */
   @Nonnull
   VcServiceCompatibilityResult verify(@Nonnull VcService vcService) throws CompatibilityException;
}
