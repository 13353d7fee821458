package com.vmware.psc.managers;

import com.vmware.psc.services.VecsService;
import com.vmware.psc.util.ValidationUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of the VECS manager.
 */
@Service
@ThreadSafe
public final class VecsManagerImpl implements VecsManager
{
    @Nonnull
    private final VecsService _vecsService;

    @Autowired
    public VecsManagerImpl(@Nonnull final VecsService vecsService)
    {
        // The service is required; construction fails on null.
        ValidationUtil.paramsNotNull(vecsService);
        _vecsService = vecsService;
    }

    /**
     * Gets the names of the VECS certificate stores.
     *
     * @return certificate store names, possibly <code>null</code>
     */
    @Override
    @Nullable
    public List<String> getCertStores()
    {
        // Returned exactly as the service gives it: a null is passed through, not replaced by an
        // empty list, so callers must handle null.
        return _vecsService.enumCertStores();
    }
}
