package com.vmware.psc.controllers;

import com.vmware.psc.controllers.exceptions.ExceptionHandled;
import com.vmware.psc.data.AddRootCertificateContext;
import com.vmware.psc.data.RevokeCertificateContext;
import com.vmware.psc.data.X509Spec;
import com.vmware.psc.managers.CertificateAuthorityManager;
import com.vmware.psc.monitoring.PerformanceMonitored;
import com.vmware.psc.util.ExceptionUtil;
import com.vmware.psc.util.ValidationUtil;
import com.vmware.psc.util.i18n.ResourceUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.jsondoc.core.annotation.Api;
import org.jsondoc.core.annotation.ApiMethod;
import org.jsondoc.core.annotation.ApiQueryParam;
import org.jsondoc.core.annotation.ApiResponseObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every operation targets the certificate authority on the local host. No endpoint lets the caller
 * choose another host.
 */
@Api(name = "Certificate Authority", description = "REST endpoints for managing the certificate authority",
        group = "Certificates"
)
@Controller
@RequestMapping("/api/v1/certificateAuthority")
@ThreadSafe
public class CertificateAuthorityController {

    /**
     * Host name passed to every manager call in this class.
     */
    private static final String LOCALHOST = "localhost";
    /**
     * Accepted values of the filter query parameter, matched ignoring case. They are public so
     * other code can build the same query values.
     */
    public static final String ACTIVE_CERTIFICATES = "active";
    public static final String EXPIRED_CERTIFICATES = "expired";
    public static final String REVOKED_CERTIFICATES = "revoked";
    public static final String ALL_CERTIFICATES = "all";

    /**
     * Volatile so the manager stored at injection is visible to request threads. Handlers assume
     * it is already set.
     */
    @Nonnull
    private volatile CertificateAuthorityManager _certificateAuthorityManager;


    /**
     * Set the ca manager instance.
     *
     * @param manager The certificate authority manager instance
     */
    @Autowired
    public void setCertificateAuthorityManager(
            @Nonnull
            final CertificateAuthorityManager manager) {
        ValidationUtil.paramsNotNull(manager);
        _certificateAuthorityManager = manager;
    }

    /**
     * Return the root certificate(s) chain. The root certificate or the root certificate chain if more than one certificate is returned.
     *
     */
    @ApiMethod(description = "Return the root certificate(s). The root certificate or the root certificate chain if more than one certificate is returned.")
    @RequestMapping(value = "/rootCertificates", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    @Nonnull
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(
            localizableErrorMessageKey = "vmca.fetchRootCertificateError",
            localizableResolutionKey = "vmca.fetchRootCertificateResolution")
    @ApiResponseObject
    public List<X509Spec> getRootCertificates(
            @Nonnull
            final HttpServletRequest request) {

        return _certificateAuthorityManager.getRootCertificates(LOCALHOST);
    }

    /**
     * Return certificates filtered by the optional query parameter.
     *
     * @param filter
     *            Optional filter type which must be either "all", "active", "expired", or
     *            "revoked" in order to filter the returned certificates depending on their expiration state. The parsing is not case
     *            sensitive. If not specified, all certificates will be returned.
     * @param request
     *            The servlet request
     */
    @ApiMethod(description = "Return certificates based on the filter.")
    @RequestMapping(value = "/certificates", method = RequestMethod.GET, produces = "application/json")
    @ResponseBody
    @Nonnull
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(
            localizableErrorMessageKey = "vmca.fetchCertificatesError")
    @ApiResponseObject
    public List<X509Spec> getCertificates(
            @ApiQueryParam(name = "filter", description = "Valid filter types are all, active, expired, or revoked. Not case sensitive. If not specified, all certificates will be returned.")
            @Nullable
            @RequestParam(value = "filter", required = false)
            final String filter,
            @Nonnull
            final HttpServletRequest request) {

        final String host = LOCALHOST;
        // The constant comes first in the comparison, so a null filter never throws here. It falls
        // through to the null check below.
        if (ACTIVE_CERTIFICATES.equalsIgnoreCase(filter)) {
            return _certificateAuthorityManager.getActiveCertificates(host);
        }
        else if (EXPIRED_CERTIFICATES.equalsIgnoreCase(filter)) {
            return _certificateAuthorityManager.getExpiredCertificates(host);
        }
        else if (REVOKED_CERTIFICATES.equalsIgnoreCase(filter)) {
            return _certificateAuthorityManager.getRevokedCertificates(host);
        }
        else if (ALL_CERTIFICATES.equalsIgnoreCase(filter) || filter == null) {
            return _certificateAuthorityManager.getAllCertificates(host);
        }
        else {
            // Any other value is rejected with an illegal-parameter error that names "filter" and
            // the value sent. This includes an empty string from "?filter=", which is neither null
            // nor a known name.
            throw ExceptionUtil.newIllegalParameterValueException(request, "filter", filter,
                    ResourceUtil.getLocalizedString("psc.illegalFilterValue", request.getLocale()));
        }
    }

    /**
     * Add the specified root certificate chain.
     *
     * @param addCertContext
     *            The add certificate request data object
     * @param bindingResult
     *            The binding result object
     * @param request
     *            The servlet request
     * @return The service result indicating whether the operation succeeded or not
     */
    @ApiMethod(description = "Add the specified root certificate chain.")
    @RequestMapping(value = "/addRootCertificate", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "vmca.addCertificateError")
    @ApiResponseObject
    public Boolean addRootCertificate(
            @ApiQueryParam(name = "addCertificateContext", description = "The add certificate request data object.")
            @RequestBody(required = true)
            @Nonnull
            @Valid
            final AddRootCertificateContext addCertContext,
            @Nonnull
            final BindingResult bindingResult,
            @Nonnull
            final HttpServletRequest request) {

        // The chain and private key go to the local CA together, taken straight from the validated
        // body.
        _certificateAuthorityManager.addRootCertificate(LOCALHOST, addCertContext.certChain, addCertContext.privateKey);

        return Boolean.TRUE;
    }

    /**
     * Revoke the specified certificate.
     *
     * @param revokeCertificateContext
     *            The revoke certificate request data object
     * @param bindingResult
     *            The binding result object
     * @param request
     *            The servlet request
     * @return The service result indicating whether the operation succeeded or not
     */
    @ApiMethod(description = "Revoke the specified certificate.")
    @RequestMapping(value = "/revokeCertificate", method = RequestMethod.POST, consumes = "application/json", produces = "application/json")
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "vmca.revokeCertificateError")
    @ApiResponseObject
    public Boolean revokeCertificate(
            @ApiQueryParam(name = "revokeCertificateContext", description = "The revoke certificate request data object.")
            @RequestBody(required = true)
            @Nonnull
            @Valid
            final RevokeCertificateContext revokeCertificateContext,
            @Nonnull
            final BindingResult bindingResult,
            @Nonnull
            final HttpServletRequest request) {

        // Only the certificate field of the context is used to identify what to revoke.
        _certificateAuthorityManager.revokeCertificate(LOCALHOST, revokeCertificateContext.certificate);

        return Boolean.TRUE;
    }
}
