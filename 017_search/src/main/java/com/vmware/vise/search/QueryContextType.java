package com.vmware.vise.search;

/**
 * The context a query expression is written for: no context, the current item, or a context
 * bounded by a target.
 */
public enum QueryContextType {
   CONTEXT_NONE,
   CONTEXT_CURRENT,
   CONTEXT_BOUNDED
}
