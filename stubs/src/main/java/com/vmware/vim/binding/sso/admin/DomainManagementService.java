/*
 * Stand-in for the sign-in server's domain management object (outside code, a sign-in service
 * that is not rebuilt here). It keeps the logon banner in memory: setting its title or content
 * turns it on, disabling turns it off and keeps the text.
 */
package com.vmware.vim.binding.sso.admin;

public class DomainManagementService {

    private boolean _status;
    private boolean _checkboxFlag;
    private String _title;
    private String _content;

    public synchronized boolean getLogonBannerStatus() {
        return _status;
    }

    public synchronized boolean getLogonBannerCheckboxFlag() {
        return _checkboxFlag;
    }

    public synchronized String getLogonBannerTitle() {
        return _title;
    }

    public synchronized String getLogonBannerContent() {
        return _content;
    }

    public synchronized void disableLogonBanner() {
        _status = false;
    }

    public synchronized void setLogonBannerCheckboxFlag(boolean checkboxFlag) {
        _checkboxFlag = checkboxFlag;
    }

    public synchronized void setLogonBannerTitle(String title) {
        _title = title;
        _status = true;
    }

    public synchronized void setLogonBannerContent(String content) {
        _content = content;
        _status = true;
    }
}
