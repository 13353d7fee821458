package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.admin.AuthnPolicy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Forwards to the sign-in server's configuration management object.
 */
public class ConfigurationManagementServiceImpl implements ConfigurationManagementService {

    private static final Log _logger = LogFactory.getLog(ConfigurationManagementServiceImpl.class);

    private final com.vmware.vim.binding.sso.admin.ConfigurationManagementService _configurationManagement;

    /**
     * @param configurationManagement the sign-in server's configuration management object
     */
    public ConfigurationManagementServiceImpl(
            final com.vmware.vim.binding.sso.admin.ConfigurationManagementService configurationManagement) {
        _configurationManagement = configurationManagement;
    }

    @Override
    public AuthnPolicy getAuthnPolicy() {
        return _configurationManagement.getAuthnPolicy();
    }

    @Override
    public void setAuthnPolicy(final AuthnPolicy authnPolicy) {
        _logger.info("Writing the authentication policy to the sign-in server");
        _configurationManagement.setAuthnPolicy(authnPolicy);
    }
}
