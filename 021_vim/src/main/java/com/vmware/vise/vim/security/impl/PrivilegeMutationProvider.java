/*
 * Handles the RefreshPrivilegeCacheSpec mutation: validating it clears the shared privilege cache
 * and returns an empty ValidationResult for the given URI.
 */
package com.vmware.vise.vim.security.impl;

import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.security.accesscontrol.PrivilegeCache;
import com.vmware.vise.vim.security.data.RefreshPrivilegeCacheSpec;

import java.net.URI;

/**
 * Defines mutations (i.e. modifications) on privileges
 *
 */
public class PrivilegeMutationProvider implements MutationProvider {

    private final PrivilegeCache _cache;

    public PrivilegeMutationProvider(PrivilegeCache privilegeCache) {
        _cache = privilegeCache;
    }

    public ValidationResult validate(URI entity, RefreshPrivilegeCacheSpec params) {
        ValidationResult result = new ValidationResult();
        result.entity = entity;
        // Invalidation happens during validation; the spec's contents are not read.
        _cache.invalidate();
        return result;
    }
}
