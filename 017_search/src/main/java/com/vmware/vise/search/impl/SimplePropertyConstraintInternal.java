package com.vmware.vise.search.impl;

import com.vmware.vise.search.SimplePropertyConstraint;

interface SimplePropertyConstraintInternal extends SimplePropertyConstraint, ConstraintInternal {
}
