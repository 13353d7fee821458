package com.vmware.vise.vim.commons.vmomi;

/**
 * Marks a bean that loads VMODL types into the VMODL context when it is created.
 */
public interface VmodlInitializer {
}
