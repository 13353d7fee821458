/*
 * Reads and writes the logon banner through the injected DomainManagementService, mapping between
 * the service's separate getters and setters and a single LogonBannerSpec. Failures become a
 * ServiceException with the same cac.logonbanner message keys that CacService uses, but naming
 * this service.
 */
package com.vmware.psc.services;

import com.vmware.psc.data.LogonBannerSpec;
import com.vmware.psc.exceptions.ServiceException;
import com.vmware.vsphere.client.sso.admin.DomainManagementService;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Provide functions to manage the Logon Banner service.
 */
@Service
@ThreadSafe
public class LogonBannerService
{
    private static final Log _logger = LogFactory.getLog(LogonBannerService.class);

    private static final String SERVICE_NAME = "Logon Banner client";

    private DomainManagementService domainManagementService;

    /**
     * Default constructor that will be called through dependency injection.
     *
     * @param domainManagementService The domainManagementService service instance which will be
     * used to communicate with VC.
     *
     */
    @Autowired
    public LogonBannerService(final DomainManagementService domainManagementService)
    {
        this.domainManagementService = domainManagementService;
    }

    /**
     * Get Logon banner data.
     *
     * @return <code>LogonBannerSpec</code>
     */
    @Nonnull
    public LogonBannerSpec getLogonBannerData() {
        final LogonBannerSpec logonBanner = new LogonBannerSpec();

        _logger.info("Getting logon banner content");

        try {
            // Four separate remote reads fill the spec; if any of them throws, the partly filled
            // spec is discarded and a ServiceException is thrown instead.
            logonBanner.status = domainManagementService.getLogonBannerStatus();
            logonBanner.checkBoxFlag = domainManagementService.getLogonBannerCheckboxFlag();
            logonBanner.title = domainManagementService.getLogonBannerTitle();
            logonBanner.content = domainManagementService.getLogonBannerContent();
        }
        catch(final Exception e) {
            _logger.error("Error getting logon banner data", e);
            throw new ServiceException(SERVICE_NAME, "cac.logonbanner.getContentError");
        }

        return logonBanner;
    }

    /**
     * Set the Logon banner data.
     *
     * @param logonBanner <code>LogonBannerSpec</code>
     */
    @Nonnull
    public void setLogonBannerData(final LogonBannerSpec logonBanner) {
        _logger.info("Setting logon banner data");

        try {

            // A disabled banner calls only disableLogonBanner, so the spec's checkbox flag, title
            // and content are not sent; an enabled banner writes those three values in turn, and a
            // failure partway leaves the earlier ones already applied.
            if(!logonBanner.status) {
                domainManagementService.disableLogonBanner();
            }
            else {
                domainManagementService.setLogonBannerCheckboxFlag(logonBanner.checkBoxFlag);
                domainManagementService.setLogonBannerTitle(logonBanner.title);
                domainManagementService.setLogonBannerContent(logonBanner.content);
            }
        }

        catch(final Exception e) {
            _logger.error("Error setting logon banner data", e);
            throw new ServiceException(SERVICE_NAME, "cac.logonbanner.setContentError");
        }
    }
}
