package com.vmware.vise.vim.security.accesscontrol.impl;

import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.i18n.VimServicesVsphereUtil;

import java.net.URI;

/**
 * Provider implementation providing property values for Authorization extension 
 */
public class AuthorizationServicePropertyProvider implements PropertyProviderBean {

   /**
    * Name used by the permission tree node.
    */
   @type("acl:RootPermissionNode")
   public String getName(URI objectURI) {
      // Every root permission node gets the same localized name; objectURI is not used.
      return VimServicesVsphereUtil.getLocalizedString(
         "AuthzService.rootNodeName");
   } 
}
