package com.vmware.vsphere.client.security;

import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Helpers of the security layer for the servers of a session.
 */
public final class Util {

   private Util() {
   }

   /**
    * @return the info of the given server that the client gets
    */
   public static ServerInfo toServerInfo(VcService vcService) {
      ServerInfo serverInfo = new ServerInfo();
      serverInfo.serviceUrl = vcService.getServiceUrl();
      return serverInfo;
   }
}
