package com.vmware.vise.metadata.impl;

/**
 * Whether a type is shared by several providers (COMMON) or owned by the one that
 * declares it (EXPLICIT).
 */
public enum TypeOwnership {
   COMMON,
   EXPLICIT
}
