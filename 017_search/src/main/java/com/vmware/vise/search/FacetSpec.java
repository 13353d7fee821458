/*
 * Describes a facet by one PropertySpec and copies it deeply on request.
 */
package com.vmware.vise.search;

import com.vmware.vise.util.CustomCloneable;

/**
 * FacetSpec represents a facet, described by a PropertySpec.
 */
public class FacetSpec implements CustomCloneable {
    public PropertySpec propSpec;

    @Override
    public FacetSpec getDeepCopy() {
        FacetSpec copy = new FacetSpec();
        // A null propSpec stays null in the copy instead of failing.
        if (this.propSpec != null) {
            copy.propSpec = this.propSpec.getDeepCopy();
        }
        return copy;
    }
}
