package com.vmware.psc.controllers;

import com.vmware.psc.controllers.exceptions.ExceptionHandled;
import com.vmware.psc.data.AuthenticationPolicySpec;
import com.vmware.psc.data.CrlSpec;
import com.vmware.psc.data.LogonBannerSpec;
import com.vmware.psc.data.OcspSpec;
import com.vmware.psc.data.X509Spec;
import com.vmware.psc.managers.CacManager;
import com.vmware.psc.monitoring.PerformanceMonitored;
import com.vmware.psc.util.ValidationUtil;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;
import javax.servlet.http.HttpServletRequest;

import org.jsondoc.core.annotation.Api;
import org.jsondoc.core.annotation.ApiMethod;
import org.jsondoc.core.annotation.ApiQueryParam;
import org.jsondoc.core.annotation.ApiResponseObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST interface for managing the CAC
 *
 */
@Api(name = "Smart Card", description = "REST endpoints for managing Smart card", group = "Cac")
@Controller
@RequestMapping("/api/v1/cac")
@ThreadSafe
public class CacController {
    /**
     * Volatile so the manager stored by the setter at injection time is visible to request threads
     * without locking. Handlers read it with no null check, so every request assumes injection has
     * already happened.
     */
    @Nonnull
    private volatile CacManager _cacManager;

    /**
     * Set the CAC manager to be used by this controller.
     *
     * @param manager The CAC manager.
     */
    @Autowired
    public void setCacManager(@Nonnull final CacManager manager) {
        ValidationUtil.paramsNotNull(manager);
        _cacManager = manager;
    }

    /**
     * Set whether the authentication method x.509 client certificate authentication is enabled or disabled
     *
     * @param spec The request data object containing the authentication method x.509 client certificate authentication config
     * @return Service result object indicator whether operation failed or succeeded.
     */
    @ApiMethod(description = "Enable or disable Authentication methods.")
    @RequestMapping(value = "/status", method = RequestMethod.POST)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(
            localizableErrorMessageKey = "cac.setStatusError")
    @ApiResponseObject
    public Boolean setAuthenticationStatus(
            @ApiQueryParam(name = "authenticationPolicySpec", description = "Authentication Policy Spec")
            @RequestBody(required = true) @Nonnull final AuthenticationPolicySpec spec, @Nonnull final HttpServletRequest request) {

        // The body carries no @Valid, so the spec reaches the manager without bean validation
        // here.
        _cacManager.setAuthenticationStatus(spec);
        // TRUE is the only value returned. A failed update surfaces as an exception thrown from
        // the manager, never as FALSE.
        return Boolean.TRUE;
    }


    /**
     * Gets the current status of the authentications
     *
     * @return The authentication policy spec
     */
    @ApiMethod(description = "Get status of Authentication policy.")
    @RequestMapping(value = "/status", method = RequestMethod.GET)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(
            localizableErrorMessageKey = "cac.getStatusError")
    @ApiResponseObject
    public AuthenticationPolicySpec getAuthenticationStatus() {
    	return _cacManager.getAuthenticationStatus();
    }

    /**
     * Gets the list of all trusted certificates
     * @return The list of all trusted certificates
     */
    @ApiMethod(description = "Get Trusted CAs")
    @RequestMapping(value = "/trustedca", method = RequestMethod.GET)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(
            localizableErrorMessageKey = "cac.getStatusError")
    @ApiResponseObject
    public X509Spec[] getTrustedCa() {
        // The list endpoint returns parsed X509Spec objects, while add and delete take the raw
        // Base64 string.
        return _cacManager.getTrustedCasInCertificateFormat();
    }

    /**
     * Add a trusted Ca
     *
     * @param trustedCa The Base 64 string of the trusted CA certificate
     * @return Service result object indicator whether operation failed or succeeded.
     */
    @ApiMethod(description = "Add Trusted CA")
    @RequestMapping(value = "/trustedca", method = RequestMethod.POST)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.addTrustedCaError")
    @ApiResponseObject
    public Boolean addTrustedCas(
            @ApiQueryParam(name = "trustedCa", description = "Bsae 64 string of trusted CA certificate")
            @RequestBody(required = true) @Nonnull final String trustedCa, 
            @Nonnull final HttpServletRequest request) {
        // With required = true, Spring rejects a request with no body before this runs. The whole
        // body is taken as the Base64 certificate string.
        _cacManager.addTrustedCa(trustedCa);
        return Boolean.TRUE;
    }

    /**
     * Delete a trusted Ca
     *
     * @param trustedCa The Base 64 string of the trusted CA certificate
     * @return Service result object indicator whether operation failed or succeeded.
     */
    @ApiMethod(description = "Delete Trusted CA")
    @RequestMapping(value = "/trustedca", method = RequestMethod.DELETE)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.deleteTrustedCaError")
    @ApiResponseObject
    public Boolean deleteTrustedCas(
            @ApiQueryParam(name = "trustedCa", description = "Bsae 64 string of trusted CA certificate")
            @RequestBody(required = true) @Nonnull final String trustedCa, 
            @Nonnull final HttpServletRequest request) {
        // The certificate to remove is named by the same Base64 string used to add it, sent in the
        // DELETE request body rather than in the path.
        _cacManager.deleteTrustedCa(trustedCa);
        return Boolean.TRUE;
    }

    /**
     * Gets whether certificate revocation check is enabled
     * @return <code>True</code> if certificate revocation check is enabled;
     * otherwise (<code>False</code>) is returned.
     */
    @ApiMethod(description = "Get status of revocation check.")
    @RequestMapping(value = "/revocationcheck", method = RequestMethod.GET)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(
            localizableErrorMessageKey = "cac.getRevocationCheckStatusError")
    @ApiResponseObject
    public boolean getRevocationCheckStatus() {
    	// Primitive return, so the response body is a bare true or false rather than a wrapper
    	// that could be null.
    	return _cacManager.getRevocationCheckStatus();
    }

    /**
     * Enable or disable certificate revocation check
     *
     * @param enable True to enable revocation check, false to disable it
     * @return Service result object indicator whether operation failed or succeeded.
     */
    @ApiMethod(description = "Enable or disable revocation check.")
    @RequestMapping(value = "/revocationcheck", method = RequestMethod.POST)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.setRevocationCheckStatusError")
    @ApiResponseObject
    public Boolean setRevocationCheckStatus(
            @ApiQueryParam(name = "enable", description = "True to enable revocation check. False to disable.")
            @RequestBody(required = true) @Nonnull final boolean enable, 
            @Nonnull final HttpServletRequest request) {
        // Bound from the JSON body as a primitive, so the body must be a literal true or false.
        _cacManager.setRevocationCheckStatus(enable);
        return Boolean.TRUE;
    }

    /**
     * Gets Crl data
     *
     * @return The CRL related data
     */
    @ApiMethod(description = "Get CRL data")
    @RequestMapping(value = "/revocationcheck/crl", method = RequestMethod.GET)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.getCrlDataError")
    @ApiResponseObject
    public CrlSpec getCrlData() {
    	return _cacManager.getCrlData();
    }

    /**
     * Set Crl data
     *
     * @param spec The request data object containing parameters to configure revocation checking via CRL
     * @return Service result object indicator whether operation failed or succeeded.
     */
    @ApiMethod(description = "Set CRL parameters")
    @RequestMapping(value = "/revocationcheck/crl", method = RequestMethod.POST)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.setCrlDataError")
    @ApiResponseObject
    public Boolean setCrlData(
            @ApiQueryParam(name = "crlSpec", description = "CRL spec")
            @RequestBody(required = true) @Nonnull final CrlSpec spec, 
            @Nonnull final HttpServletRequest request) {

        // Only the CRL settings are passed on. The on/off switch for revocation checking is the
        // separate /revocationcheck endpoint.
        _cacManager.setCrlData(spec);
        return Boolean.TRUE;
    }

    /**
     * Gets OCSP data
     * 
     * @return The OCSP related data
     */
    @ApiMethod(description = "Get OCSP data")
    @RequestMapping(value = "/revocationcheck/ocsp", method = RequestMethod.GET)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.getOcspDataError")
    @ApiResponseObject
    public OcspSpec getOcspData() {
    	return _cacManager.getOcspData();
    }

    /**
     * Set Ocsp data
     *
     * @param spec The request data object containing parameters to configure revocation checking via Ocsp
     * @return Service result object indicator whether operation failed or succeeded.
     */
    @ApiMethod(description = "Set OCSP parameters")
    @RequestMapping(value = "/revocationcheck/ocsp", method = RequestMethod.POST)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.setOcspDataError")
    @ApiResponseObject
    public Boolean setOcspData(
            @ApiQueryParam(name = "ocspSpec", description = "OCSP spec")
            @RequestBody(required = true) @Nonnull final OcspSpec spec, 
            @Nonnull final HttpServletRequest request) {

        // OCSP settings are configured apart from CRL settings and from the on/off switch.
        _cacManager.setOcspData(spec);
        return Boolean.TRUE;
    }

    /**
     * Lists the OIDs kept under the revocation check configuration as a plain string array.
     */
    @ApiMethod(description = "Get OIDs")
    @RequestMapping(value = "/revocationcheck/oid", method = RequestMethod.GET)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.getOidError")
    @ApiResponseObject
    public String[] Oid() {
    	return _cacManager.getOid();
    }

    /**
     * Adds one OID, sent as the raw request body string. Any handling of duplicates is left to the
     * manager.
     */
    @ApiMethod(description = "Add OID")
    @RequestMapping(value = "/revocationcheck/oid", method = RequestMethod.POST)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.addOidError")
    @ApiResponseObject
    public Boolean addOid(
            @ApiQueryParam(name = "oid", description = "Object ID to be added")
            @RequestBody(required = true) @Nonnull final String oid, 
            @Nonnull final HttpServletRequest request) {

        _cacManager.addOid(oid);
        return Boolean.TRUE;
    }

    /**
     * Removes one OID, named by the same string that was added and sent in the DELETE request
     * body.
     */
    @ApiMethod(description = "Delete OID")
    @RequestMapping(value = "/revocationcheck/oid", method = RequestMethod.DELETE)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.deleteOidError")
    @ApiResponseObject
    public Boolean deleteOid(
            @ApiQueryParam(name = "oid", description = "Object ID to be deleted")
            @RequestBody(required = true) @Nonnull final String oid, 
            @Nonnull final HttpServletRequest request) {

        _cacManager.deleteOid(oid);
        return Boolean.TRUE;
    }

    /**
     * Returns the current logon banner configuration as a LogonBannerSpec.
     */
    @ApiMethod(description = "Get logon banner data")
    @RequestMapping(value = "/logonbanner", method = RequestMethod.GET)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.getLogonBannerError")
    @ApiResponseObject
    public LogonBannerSpec getLogonBannerData() {
    	return _cacManager.getLogonBannerData();
    }

    /**
     * Replaces the logon banner configuration with the posted spec. It returns TRUE or throws,
     * like the other setters.
     */
    @ApiMethod(description = "Set logon banner data")
    @RequestMapping(value = "/logonbanner", method = RequestMethod.POST)
    @ResponseBody
    @PerformanceMonitored(maxExecutionTime = 1000)
    @ExceptionHandled(localizableErrorMessageKey = "cac.setLogonBannerError")
    @ApiResponseObject
    public Boolean setLogonBannerData(
            @ApiQueryParam(name = "logonBannerData", description = "Logon banner configuration")
            @RequestBody(required = true) @Nonnull final LogonBannerSpec spec, 
            @Nonnull final HttpServletRequest request) {

        _cacManager.setLogonBannerData(spec);
        return Boolean.TRUE;
    }
}
