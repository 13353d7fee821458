package com.vmware.vise.search.metadata;

/**
 * The flavour of the generated query code: the legacy one, for query services before 6.0, or
 * the one that knows the VMODL2 resource models.
 */
public enum CodeFlavor {
   LEGACY,
   VMODL2_SUPPORT
}
