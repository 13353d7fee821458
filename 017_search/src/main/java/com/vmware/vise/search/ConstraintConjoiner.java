package com.vmware.vise.search;

/**
 * How the nested constraints of a {@link CompositeConstraint} are joined.
 */
public enum ConstraintConjoiner {
   AND,
   OR,
   EXCEPT
}
