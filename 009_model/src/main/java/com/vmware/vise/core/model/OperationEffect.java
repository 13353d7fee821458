package com.vmware.vise.core.model;

/**
 * What an operation did to its entity.
 */
public enum OperationEffect {
   ADDED,
   MODIFIED,
   REMOVED
}
