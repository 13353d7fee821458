package com.vmware.vise.data.query;

/**
 * How the nested constraints of a CompositeConstraint are joined.
 */
public enum Conjoiner {
   AND,
   OR,
   /** The objects of the first constraint less those of the others. */
   EXCEPT
}
