// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.sso.admin;

/**
 * The sign-in server's domain management object: the logon banner.
 */
public interface DomainManagementService extends com.vmware.vim.binding.vmodl.ManagedObject {

    boolean getLogonBannerStatus();

    boolean getLogonBannerCheckboxFlag();

    String getLogonBannerTitle();

    String getLogonBannerContent();

    void disableLogonBanner();

    void setLogonBannerCheckboxFlag(boolean checkboxFlag);

    void setLogonBannerTitle(String title);

    void setLogonBannerContent(String content);
}
