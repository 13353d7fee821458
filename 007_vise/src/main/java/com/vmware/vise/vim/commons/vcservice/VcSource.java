package com.vmware.vise.vim.commons.vcservice;

import java.util.List;

/**
 * VcSource interface provides ways to enumerate local (explicitly registered)
 * and remote (discovered through federation) vCenter servers.
 */
public interface VcSource {

   /**
    * @return a list of registered (local) and discovered (remote) Vcs
    */
   List<ServerInfoEx> getVcs();

   /** Returns the locally registered vc-service instance Id */
   String getServiceIdOfLocalVc();
}
