// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim;

public interface UserDirectory extends com.vmware.vim.binding.vmodl.ManagedObject {
   String[] getDomainList();

   com.vmware.vim.binding.vim.UserSearchResult[] retrieveUserGroups(String domain, String searchStr, String belongsToGroup, String belongsToUser, boolean exactMatch, boolean findUsers, boolean findGroups);
}
