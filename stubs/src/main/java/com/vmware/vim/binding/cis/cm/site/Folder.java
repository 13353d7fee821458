// Stands in for the management server's client binding (outside code): a data object interface.
package com.vmware.vim.binding.cis.cm.site;

public interface Folder {
   String getId();

   void setId(String id);

   String getParentId();

   void setParentId(String parentId);

   String getDisplayName();

   void setDisplayName(String displayName);
}
