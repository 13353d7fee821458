package com.vmware.vise.search.impl;

import com.vmware.vise.search.RelationalConstraint;

interface RelationalConstraintInternal extends RelationalConstraint, ConstraintInternal {
}
