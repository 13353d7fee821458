// Stands in for the management server's client binding (outside code): a managed object interface.
package com.vmware.vim.binding.vim.host;

@com.vmware.vim.binding.vmodl.wsdlName("HostDatastoreBrowser")
public interface DatastoreBrowser extends com.vmware.vim.binding.vmodl.ManagedObject {
   com.vmware.vim.binding.vmodl.ManagedObjectReference searchDatastore(String datastorePath, com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec searchSpec);

   com.vmware.vim.binding.vmodl.ManagedObjectReference searchDatastoreSubFolders(String datastorePath, com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec searchSpec);
   public static class SearchSpec extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.Query[] query;

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.Query[] getQuery() {
         return query;
      }

      public void setQuery(com.vmware.vim.binding.vim.host.DatastoreBrowser.Query[] query) {
         this.query = query;
      }

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo.Details details;

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo.Details getDetails() {
         return details;
      }

      public void setDetails(com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo.Details details) {
         this.details = details;
      }

      public Boolean searchCaseInsensitive;

      public Boolean getSearchCaseInsensitive() {
         return searchCaseInsensitive;
      }

      public void setSearchCaseInsensitive(Boolean searchCaseInsensitive) {
         this.searchCaseInsensitive = searchCaseInsensitive;
      }

      public String[] matchPattern;

      public String[] getMatchPattern() {
         return matchPattern;
      }

      public void setMatchPattern(String[] matchPattern) {
         this.matchPattern = matchPattern;
      }

      public Boolean sortFoldersFirst;

      public Boolean getSortFoldersFirst() {
         return sortFoldersFirst;
      }

      public void setSortFoldersFirst(Boolean sortFoldersFirst) {
         this.sortFoldersFirst = sortFoldersFirst;
      }
   }
   public static class SearchResults extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference datastore;

      public com.vmware.vim.binding.vmodl.ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(com.vmware.vim.binding.vmodl.ManagedObjectReference datastore) {
         this.datastore = datastore;
      }

      public String folderPath;

      public String getFolderPath() {
         return folderPath;
      }

      public void setFolderPath(String folderPath) {
         this.folderPath = folderPath;
      }

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[] file;

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[] getFile() {
         return file;
      }

      public void setFile(com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo[] file) {
         this.file = file;
      }
   }
   public static class Query extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }
   public static class FileInfo extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String path;

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public String friendlyName;

      public String getFriendlyName() {
         return friendlyName;
      }

      public void setFriendlyName(String friendlyName) {
         this.friendlyName = friendlyName;
      }

      public Long fileSize;

      public Long getFileSize() {
         return fileSize;
      }

      public void setFileSize(Long fileSize) {
         this.fileSize = fileSize;
      }

      public java.util.Calendar modification;

      public java.util.Calendar getModification() {
         return modification;
      }

      public void setModification(java.util.Calendar modification) {
         this.modification = modification;
      }

      public String owner;

      public String getOwner() {
         return owner;
      }

      public void setOwner(String owner) {
         this.owner = owner;
      }
      public static class Details extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
         private static final long serialVersionUID = 1L;

         public boolean fileType;

         public boolean isFileType() {
            return fileType;
         }

         public void setFileType(boolean fileType) {
            this.fileType = fileType;
         }

         public boolean fileSize;

         public boolean isFileSize() {
            return fileSize;
         }

         public void setFileSize(boolean fileSize) {
            this.fileSize = fileSize;
         }

         public boolean modification;

         public boolean isModification() {
            return modification;
         }

         public void setModification(boolean modification) {
            this.modification = modification;
         }

         public boolean fileOwner;

         public boolean isFileOwner() {
            return fileOwner;
         }

         public void setFileOwner(boolean fileOwner) {
            this.fileOwner = fileOwner;
         }
      }
   }
   public static class FolderQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;
   }
   public static class FloppyImageQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;
   }
   public static class IsoImageQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;
   }
   public static class VmConfigQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;
   }
   public static class TemplateVmConfigQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.VmConfigQuery {
      private static final long serialVersionUID = 1L;
   }
   public static class VmLogQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;
   }
   public static class VmNvramQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;
   }
   public static class VmSnapshotQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;
   }
   public static class VmDiskQuery extends com.vmware.vim.binding.vim.host.DatastoreBrowser.Query {
      private static final long serialVersionUID = 1L;

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery.Details details;

      public com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery.Details getDetails() {
         return details;
      }

      public void setDetails(com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery.Details details) {
         this.details = details;
      }
      public static class Details extends com.vmware.vim.binding.impl.vmodl.DynamicDataImpl {
         private static final long serialVersionUID = 1L;

         public boolean diskType;

         public boolean isDiskType() {
            return diskType;
         }

         public void setDiskType(boolean diskType) {
            this.diskType = diskType;
         }

         public boolean capacityKb;

         public boolean isCapacityKb() {
            return capacityKb;
         }

         public void setCapacityKb(boolean capacityKb) {
            this.capacityKb = capacityKb;
         }

         public boolean hardwareVersion;

         public boolean isHardwareVersion() {
            return hardwareVersion;
         }

         public void setHardwareVersion(boolean hardwareVersion) {
            this.hardwareVersion = hardwareVersion;
         }

         public Boolean controllerType;

         public Boolean getControllerType() {
            return controllerType;
         }

         public void setControllerType(Boolean controllerType) {
            this.controllerType = controllerType;
         }

         public Boolean diskExtents;

         public Boolean getDiskExtents() {
            return diskExtents;
         }

         public void setDiskExtents(Boolean diskExtents) {
            this.diskExtents = diskExtents;
         }

         public Boolean thin;

         public Boolean getThin() {
            return thin;
         }

         public void setThin(Boolean thin) {
            this.thin = thin;
         }
      }
   }
   public static class FolderInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;
   }
   public static class FloppyImageInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;
   }
   public static class IsoImageInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;
   }
   public static class VmConfigInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;

      public Integer configVersion;

      public Integer getConfigVersion() {
         return configVersion;
      }

      public void setConfigVersion(Integer configVersion) {
         this.configVersion = configVersion;
      }
   }
   public static class TemplateVmConfigInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.VmConfigInfo {
      private static final long serialVersionUID = 1L;
   }
   public static class VmLogInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;
   }
   public static class VmNvramInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;
   }
   public static class VmSnapshotInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;
   }
   public static class VmDiskInfo extends com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo {
      private static final long serialVersionUID = 1L;

      public String diskType;

      public String getDiskType() {
         return diskType;
      }

      public void setDiskType(String diskType) {
         this.diskType = diskType;
      }

      public Long capacityKb;

      public Long getCapacityKb() {
         return capacityKb;
      }

      public void setCapacityKb(Long capacityKb) {
         this.capacityKb = capacityKb;
      }

      public Integer hardwareVersion;

      public Integer getHardwareVersion() {
         return hardwareVersion;
      }

      public void setHardwareVersion(Integer hardwareVersion) {
         this.hardwareVersion = hardwareVersion;
      }

      public String controllerType;

      public String getControllerType() {
         return controllerType;
      }

      public void setControllerType(String controllerType) {
         this.controllerType = controllerType;
      }

      public String[] diskExtents;

      public String[] getDiskExtents() {
         return diskExtents;
      }

      public void setDiskExtents(String[] diskExtents) {
         this.diskExtents = diskExtents;
      }

      public Boolean thin;

      public Boolean getThin() {
         return thin;
      }

      public void setThin(Boolean thin) {
         this.thin = thin;
      }
   }
}
