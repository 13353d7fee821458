package com.vmware.vsphere.client.sso.admin;

/**
 * Reads and writes the logon banner of the sign-in server's domain.
 */
public interface DomainManagementService {

    boolean getLogonBannerStatus();

    boolean getLogonBannerCheckboxFlag();

    String getLogonBannerTitle();

    String getLogonBannerContent();

    /**
     * Turns the banner off; its title and content stay.
     */
    void disableLogonBanner();

    void setLogonBannerCheckboxFlag(boolean checkboxFlag);

    void setLogonBannerTitle(String title);

    void setLogonBannerContent(String content);
}
