package com.vmware.vsphere.client.sso.admin;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Forwards to the sign-in server's domain management object.
 */
public class DomainManagementServiceImpl implements DomainManagementService {

    private static final Log _logger = LogFactory.getLog(DomainManagementServiceImpl.class);

    private final com.vmware.vim.binding.sso.admin.DomainManagementService _domainManagement;

    /**
     * @param domainManagement the sign-in server's domain management object
     */
    public DomainManagementServiceImpl(final com.vmware.vim.binding.sso.admin.DomainManagementService domainManagement) {
        _domainManagement = domainManagement;
    }

    @Override
    public boolean getLogonBannerStatus() {
        return _domainManagement.getLogonBannerStatus();
    }

    @Override
    public boolean getLogonBannerCheckboxFlag() {
        return _domainManagement.getLogonBannerCheckboxFlag();
    }

    @Override
    public String getLogonBannerTitle() {
        return _domainManagement.getLogonBannerTitle();
    }

    @Override
    public String getLogonBannerContent() {
        return _domainManagement.getLogonBannerContent();
    }

    @Override
    public void disableLogonBanner() {
        _logger.info("Disabling the logon banner");
        _domainManagement.disableLogonBanner();
    }

    @Override
    public void setLogonBannerCheckboxFlag(final boolean checkboxFlag) {
        _domainManagement.setLogonBannerCheckboxFlag(checkboxFlag);
    }

    @Override
    public void setLogonBannerTitle(final String title) {
        _domainManagement.setLogonBannerTitle(title);
    }

    @Override
    public void setLogonBannerContent(final String content) {
        _domainManagement.setLogonBannerContent(content);
    }
}
