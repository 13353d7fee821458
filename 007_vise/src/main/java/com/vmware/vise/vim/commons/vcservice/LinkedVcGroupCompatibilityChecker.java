package com.vmware.vise.vim.commons.vcservice;

import javax.annotation.Nonnull;

/**
 * Tells whether the VCs of a linked group are compatible with this client.
 */
public interface LinkedVcGroupCompatibilityChecker {

   @Nonnull
   LinkedVcGroupCompatibilityResult verify(@Nonnull LinkedVcGroup linkedVcGroup);
}
