/*
 * Builds service locators for a server id, using either a SAML token with a thumbprint or a name
 * and password.
 */
package com.vmware.vise.vim.services;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;

public interface ServiceLocatorFactory {

   ServiceLocator newServiceLocator(String serverId, SamlToken samlToken, String thumbprint);

   ServiceLocator newServiceLocator(String serverId, ServiceLocator.NamePassword namePwd);
}
