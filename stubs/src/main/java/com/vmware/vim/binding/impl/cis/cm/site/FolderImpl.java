// Stands in for the management server's client binding (outside code): a data object.
package com.vmware.vim.binding.impl.cis.cm.site;

public class FolderImpl extends com.vmware.vim.binding.impl.vmodl.DataObjectImpl implements com.vmware.vim.binding.cis.cm.site.Folder {
   private static final long serialVersionUID = 1L;

   public String id;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String parentId;

   public String getParentId() {
      return parentId;
   }

   public void setParentId(String parentId) {
      this.parentId = parentId;
   }

   public String displayName;

   public String getDisplayName() {
      return displayName;
   }

   public void setDisplayName(String displayName) {
      this.displayName = displayName;
   }

   public FolderImpl() {
   }

   public FolderImpl(String id, String parentId, String displayName) {
      this.id = id;
      this.parentId = parentId;
      this.displayName = displayName;
   }
}
