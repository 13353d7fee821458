/*
 * Declares three Active Directory operations keyed by a server URL: join a domain, leave it, and
 * query the current domain information.
 */
package com.vmware.vise.vim.activedirectory;

import com.vmware.af.DomainInfo;

public interface ActiveDirectoryService {

   public abstract void joinActiveDirectory(String serverUrl, String sessionTicket,
         String domain, String password, String organizationalUnit);

   public abstract void leaveActiveDirectory(String serverUrl, String domain, String password);

   public abstract DomainInfo getActiveDirectory(String serverUrl);
}
