package com.vmware.vise.search.impl;

import com.vmware.vise.search.CompositeConstraint;

interface CompositeConstraintInternal extends CompositeConstraint, ConstraintInternal {
   @Override
   ConstraintInternal[] getNestedConstraints();
}
