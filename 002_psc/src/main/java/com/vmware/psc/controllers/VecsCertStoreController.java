package com.vmware.psc.controllers;

import com.vmware.psc.controllers.exceptions.ExceptionHandled;
import com.vmware.psc.managers.VecsManager;
import com.vmware.psc.monitoring.PerformanceMonitored;
import com.vmware.psc.util.ValidationUtil;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.servlet.http.HttpServletRequest;

import org.jsondoc.core.annotation.Api;
import org.jsondoc.core.annotation.ApiMethod;
import org.jsondoc.core.annotation.ApiResponseObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST interface for managing VECS data
 *
 */
@Api(name = "VECS", description = "Methods for managing VECS data", group = "VECS")
@Controller
@RequestMapping("/api/v1/vecs")
@ThreadSafe
public class VecsCertStoreController {
    /**
     * Volatile so the manager stored at injection is visible to request threads without locking.
     */
    @Nonnull
    private volatile VecsManager _vecsManager;

    /**
     * Set the vecs manager to be used by this controller.
     *
     * @param manager The vecs manager.
     */
    @Autowired
    public void setVecsManager(
            @Nonnull
            final VecsManager manager) {
        ValidationUtil.paramsNotNull(manager);
        _vecsManager = manager;
    }

    /**
     * Get All Certificate Stores
     *
     * @param request The servlet request
     * @return a list of all Certificate Stores names
     */
    @ApiMethod(description = "Get all certificate stores.")
    @RequestMapping(value = "/certificateStores", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    @Nullable
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(
            localizableErrorMessageKey = "vecs.enumCertStoreError")
    @ApiResponseObject
    public List<String> getCertificateStores(
            @Nonnull
            final HttpServletRequest request) {

        // The manager may return null here, and that case is handled below.
        List<String> stores = _vecsManager.getCertStores();

        // Return an empty list instead of null
        if (stores == null) {
            // Mapped to an empty list so clients always get a JSON array, "[]" rather than null.
            // The replacement is immutable and shared, so nothing may add to it.
            stores = Collections.emptyList();
        }

        return stores;
    }
}
