package com.vmware.vise.search.impl;

import com.vmware.vise.search.ObjectIdentityConstraint;

interface ObjectIdentityConstraintInternal extends ObjectIdentityConstraint, ConstraintInternal {
}
