/*
 * Stand-in for the sign-in server's domain management object (outside code, a sign-in service
 * that is not rebuilt here). It keeps the logon banner in memory: setting its title or content
 * turns it on, disabling turns it off and keeps the text.
 */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InMemoryDomainManagementService implements DomainManagementService {

    private final ManagedObjectReference _ref =
            new ManagedObjectReference("DomainManagementService", "domainManagementService");

    private boolean _status;
    private boolean _checkboxFlag;
    private String _title;
    private String _content;

    @Override
    public ManagedObjectReference _getRef() {
        return _ref;
    }

    @Override
    public synchronized boolean getLogonBannerStatus() {
        return _status;
    }

    @Override
    public synchronized boolean getLogonBannerCheckboxFlag() {
        return _checkboxFlag;
    }

    @Override
    public synchronized String getLogonBannerTitle() {
        return _title;
    }

    @Override
    public synchronized String getLogonBannerContent() {
        return _content;
    }

    @Override
    public synchronized void disableLogonBanner() {
        _status = false;
    }

    @Override
    public synchronized void setLogonBannerCheckboxFlag(boolean checkboxFlag) {
        _checkboxFlag = checkboxFlag;
    }

    @Override
    public synchronized void setLogonBannerTitle(String title) {
        _title = title;
        _status = true;
    }

    @Override
    public synchronized void setLogonBannerContent(String content) {
        _content = content;
        _status = true;
    }
}
