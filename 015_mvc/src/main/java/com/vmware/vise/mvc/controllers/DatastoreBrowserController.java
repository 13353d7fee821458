package com.vmware.vise.mvc.controllers;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.FileManager.FileType;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FileInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FloppyImageInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FloppyImageQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FolderInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.FolderQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.IsoImageInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.IsoImageQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.Query;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchResults;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.SearchSpec;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.TemplateVmConfigInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.TemplateVmConfigQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmConfigInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmConfigQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmDiskQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmLogInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmLogQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmNvramInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmNvramQuery;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmSnapshotInfo;
import com.vmware.vim.binding.vim.host.DatastoreBrowser.VmSnapshotQuery;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.data.query.commands.DataFetchCommandFactory;
import com.vmware.vise.mvc.datastorebrowser.model.DatastoreBrowserItem;
import com.vmware.vise.mvc.datastorebrowser.model.DatastoreData;
import com.vmware.vise.mvc.datastorebrowser.model.DatastoreItem;
import com.vmware.vise.mvc.datastorebrowser.model.FileItem;
import com.vmware.vise.mvc.datastorebrowser.model.FolderItem;
import com.vmware.vise.mvc.util.CommonUtils;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vsphere.client.common.storage.FileSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/datastoreBrowserTree",
      method = RequestMethod.GET)
public class DatastoreBrowserController extends ExceptionHandler {

   /*
    * Contract:
    *
    * .../datastoreBrowserTree/root/{objectId} - to get the root node(s) in the 
    *    datastore browser tree. The rules to decide what is the root depend 
    *    on the type of the object. In some cases the root item may not be 
    *    visible on the UI, but its objectId is still passed in the URL for 
    *    server-side validation. The actual root item(s) is/are returned by 
    *    the controller if data exists.
    *
    * .../datastoreBrowserTree/children/{objectId} - to request the children of 
    *    the object.
    *
    * In both methods 'objectId' is required.
    *
    * @param objectId the object reference id of the "main" (parent) object 
    *    that the datastore browser shows data for.
    * @param datastores are the ids of the actual datastore objects. They are 
    *    required when the tree data is requested in the context of 
    *    HostDatastoreBrowser object. Do not specify this parameter if 
    *    something else is passed as objectId (see also the method body).
    *
    * .../root/{objectId} has optional boolean parameter 'showVmImagesFolder'
    * which tells the controller to add synthetic folder for vm images to the 
    * root items
    *
    * .../children/{objectId} has the required parameter 'datastorePath' and 
    *    the optional parameters 'fileQueryType', 'pattern' - a search filter 
    *    based on file name, and 'searchInSubFolders'
    * */

   private final DataService _dataService;

   private final ObjectReferenceService _objReferenceService;

   private final String HOST_DATASTORE_BROWSER_TYPE = "HostDatastoreBrowser";

   private final String SEARCHABLE_DATASTORES_PROP_NAME = "searchableDatastore";

   private final String FILE_PROP_NAME = "file";

   // File query type constants.
   /** VmDiskQuery flag. */
   private static final int VM_DISK_TYPE = 0x1;

   /** FloppyImageQuery flag. */
   private static final int FLOPPY_IMAGE_TYPE = 0x2;

   /** IsoImageQuery flag. */
   private static final int ISO_IMAGE_TYPE = 0x4;

   /** VmConfigQuery flag. */
   private static final int VM_CONFIG_FILES_TYPE = 0x8;

   /**
    * Hex string of the flag requesting all file types.
    */
   private static final String ALL_FILES_TYPE_STR = "0x0010";

   /** Flag requesting all file types. */
   private static final int ALL_FILES_TYPE = Integer.parseInt(
         ALL_FILES_TYPE_STR.replaceAll("0x", ""), 16);

   /** FolderQuery flag defined for the purpose of cumulative querying. */
   private static final int FOLDERS_TYPE = 0x20;

   @Autowired
   public DatastoreBrowserController(DataService dataSvc,
         @Qualifier("objectReferenceService")
         ObjectReferenceService objRefSvc) {
      _dataService = dataSvc;
      _objReferenceService = objRefSvc;
   }

   /**
    * Returns the datastore item list
    *
    * @param objectId Id of the managed object under which the datastore 
    *           browser is located. This method relies almost 
    *           completely on this parameter.
    * @param datastoreIds the ids of the actual datastore objects on which 
    *           the ds browser operates
    * @param addVmImagesFolderItem whether to add the vm images folder item
    * @return list of datastore items
    */
   @ResponseBody
   @RequestMapping(value = "/root/{objectId:.*}")
   public List<DatastoreBrowserItem> getRoot(
         @PathVariable("objectId")
         String objectId,
         @RequestParam(value = "datastores", required = false)
         String[] datastoreIds,
         @RequestParam(value = "showVmImagesFolder", required = false,
         defaultValue = "false")
         boolean addVmImagesFolderItem) throws Exception {

      // Which datastores are listed depends on the parent's type. A HostDatastoreBrowser takes
      // them from the 'datastores' parameter, a VM, host, compute resource or cluster from its
      // searchableDatastore property, and a Datastore lists only itself. Any other type leaves the
      // array null and ends in the exception below.
      ManagedObjectReference[] datastores = null;
      ManagedObjectReference parentObject;

      parentObject = (ManagedObjectReference) _objReferenceService
            .getReference(objectId, true);
      if (parentObject == null) {
         throw new IllegalArgumentException("Object id is invalid");
      }

      // Matched by the type name string rather than by a binding class. With no datastore ids
      // given, the response body is null rather than an empty list or an error.
      if (ManagedObjectUtil.isOfType(parentObject,
            HOST_DATASTORE_BROWSER_TYPE)) {
         if (ArrayUtil.isNullOrEmpty(datastoreIds)) {
            return null;
         }
         datastores = new ManagedObjectReference[datastoreIds.length];
         int idx = 0;
         for (String dsId : datastoreIds) {
            ManagedObjectReference datastore = (ManagedObjectReference) 
                  _objReferenceService.getReference(dsId, true);
            datastores[idx++] = datastore;
         }
      } else if (ManagedObjectUtil.isOfType(parentObject, VirtualMachine.class)
            || ManagedObjectUtil.isOfType(parentObject, HostSystem.class)
            || ManagedObjectUtil.isOfType(parentObject, ComputeResource.class)
            || ManagedObjectUtil.isOfType(parentObject,
            ClusterComputeResource.class)) {
         datastores = (ManagedObjectReference[]) QueryUtil.getProperty(
               _dataService, parentObject, SEARCHABLE_DATASTORES_PROP_NAME);
      } else if (ManagedObjectUtil.isOfType(parentObject, Datastore.class)) {
         datastores = new ManagedObjectReference[]{parentObject};
      }

      // Also reached when the searchableDatastore property comes back null or empty.
      if (ArrayUtil.isNullOrEmpty(datastores)) {
         throw new IllegalArgumentException("No datastores to request data for");
      }

      List<DatastoreBrowserItem> rootItems = getDatastoreItems(datastores);

      // The synthetic vm images folder is appended after the datastores, so it is always the last
      // root item. getDatastoreItems always returns an ArrayList, so this add is allowed even when
      // no datastore data came back.
      if (addVmImagesFolderItem) {
         FolderItem vmImages = createVmImagesFolderItem();
         rootItems.add(vmImages);
      }

      return rootItems;
   }

   /**
    * Returns information on the file objects stored in a datastore.
    *
    * @param objectId the id of the object the file property is queried on.
    * @param datastorePath path to the datastore to be searched, in the format 
    * "[datastore_name] path"
    * @param queryType is an integer value containing the sum of the various 
    *    query type flags that request various file types.
    * @param pattern optional search filter based on file name.
    * @param searchInSubFolders whether sub folders should be searched too.
    * @return a list of objects response from the datastore browser, this 
    *   could be converted into a json object
    */
   @ResponseBody
   @RequestMapping(value = "/children/{objectId:.*}")
   public List<DatastoreBrowserItem> getChildren(
         @PathVariable("objectId")
         String objectId,
         @RequestParam(value = "datastorePath", required = true)
         String datastorePath,
         @RequestParam(value = "fileQueryType", required = false, 
         defaultValue = ALL_FILES_TYPE_STR)
         int queryType,
         @RequestParam(value = "pattern", required = false)
         String pattern,
         @RequestParam(value = "searchInSubFolders", required = false,
         defaultValue = "false")
         boolean searchInSubFolders) throws Exception {

      // fileQueryType defaults to ALL_FILES_TYPE_STR because an annotation attribute needs a
      // constant String. ALL_FILES_TYPE is parsed from that same string, so "0x0010" is 16 in both
      // places.
      List<DatastoreBrowserItem> childItems = new ArrayList<DatastoreBrowserItem>();
      ManagedObjectReference ref;
      ref = (ManagedObjectReference) 
            _objReferenceService.getReference(objectId, true);

      if (ref == null) {
         throw new IllegalArgumentException("Object id is invalid");
      }

      FileSpec fileSpec = createFileSpec(datastorePath, queryType, pattern, 
            searchInSubFolders);

      ParameterSpec paramSpec = new ParameterSpec();
      paramSpec.parameter = fileSpec;
      paramSpec.propertyName = FILE_PROP_NAME;

      List<ParameterSpec> parameterSpecs = new ArrayList<ParameterSpec>(1);
      parameterSpecs.add(paramSpec);
      Map<String, List<ParameterSpec>> parameters = new HashMap<String, List<ParameterSpec>>();
      parameters.put(FILE_PROP_NAME, parameterSpecs);

      final String[] propertyNames = new String[]{FILE_PROP_NAME};

      // Only the file property is requested, so the first property value holds its
      // OperationResult. The FileSpec travels as that property's parameter under the same name.
      OperationResult oper_result = (OperationResult) QueryUtil.getProperties(
            _dataService, ref, propertyNames, parameters)[0].value;
      // No result means nothing to list; an empty list is returned, not null.
      if (oper_result.result == null) {
         return childItems;
      }

      // The result may be one SearchResults or an array of them. Both become an array so the loop
      // below treats them alike, and any other result type yields an empty list.
      SearchResults[] searchResults = null;
      if (oper_result.result instanceof SearchResults) {
         SearchResults sr = (SearchResults) oper_result.result;
         searchResults = new SearchResults[]{sr};
      } else if (oper_result.result.getClass().isArray()) {
         // An array is cast as a whole, so it must hold SearchResults or a ClassCastException
         // follows.
         searchResults = (SearchResults[]) oper_result.result;
      } else {
         return childItems;
      }

      DatastoreBrowserItem dsBrowserItem = null;

      for (SearchResults sr : searchResults) {
         // Results whose file array is null add no items.
         if (sr.file != null) {
            for (FileInfo fInfo : sr.file) {
               if (fInfo instanceof FolderInfo) {
                  dsBrowserItem = 
                        createFolderItem((FolderInfo) fInfo, sr.folderPath);
                  childItems.add(dsBrowserItem);
               } else if (fInfo instanceof VmDiskInfo) {
                  dsBrowserItem = createFileItem(fInfo, sr.folderPath);
                  VmDiskInfo vmDiskInfo = (VmDiskInfo) fInfo;
                  dsBrowserItem.diskExtents = vmDiskInfo.diskExtents;
                  childItems.add(dsBrowserItem);
               } else {
                  dsBrowserItem = createFileItem(fInfo, sr.folderPath);
                  childItems.add(dsBrowserItem);
               }
               // Adding Localized Type
               dsBrowserItem.localizedType = getLocalizedFileType(fInfo);
            }
         }
      }

      // Sorting must run before updateSortOrder, which records each item's position in the sorted
      // list. This order replaces the server's folders-first order.
      sortDatastoreItems(childItems);
      updateSortOrder(childItems);

      return childItems;
   }
   
   /**
    * Sorts the List of DatastoreBrowserItems by their type and name.
    * @param items the List of DatastoreBrowserItems
    */
   private void sortDatastoreItems(List<DatastoreBrowserItem> items) {
      // Resulting order: items with a null type first, then folders, then all other types mixed
      // together and ordered by name, ignoring case. Two non-folder items of different types
      // compare by name only, e.g. "a.iso" sorts before "b.vmdk".
      Collections.sort(items, new Comparator<DatastoreBrowserItem>() {
         @Override
         public int compare(DatastoreBrowserItem o1, DatastoreBrowserItem o2) {     
            if (o1.getType() == null) {
               if (o2.getType() == null) {
                  return compareItemsByName(o1, o2);
               } else {
                  return -1;
               }
            }
            if (o2.getType() == null) {
               return 1;
            }
            if (o1.getType().equals(o2.getType())) {
               return compareItemsByName(o1, o2);
            } else if (o1.getType().equals("folder")) {               
               return -1;
            } else if (o2.getType().equals("folder")) {               
               return 1;
            } else {
               return compareItemsByName(o1, o2);
            }
         }
         
         /**
          * Compares only the items' names (case insensitive). In case when the 
          * items' names are equal or both null, returns 0.
          */
         private int compareItemsByName(DatastoreBrowserItem item1,
               DatastoreBrowserItem item2) {
            // A null name sorts before any non-null name.
            if (item1.name == null && item2.name == null) {
               return 0;
            } else if (item1.name == null) {
               return -1;
            } else if (item2.name == null) {
               return 1;
            } else {
               return item1.name.compareToIgnoreCase(item2.name);
            }
         }
      });    
   }
   
   /**
    * Updates the nameSortOrder property of the List of DatastoreBrowserItems.
    * @param items the List of DatastoreBrowserItems
    */
   private void updateSortOrder(List<DatastoreBrowserItem> items) {
      // Positions are zero-based: the first item gets 0, the third gets 2.
      int count = 0;
      for (DatastoreBrowserItem i : items) {
         i.nameSortOrder = count;
         count++;
      } 
   }

   /**
    * Returns a list of DatastoreItem-s.
    *
    * @param datastoreObjects the array of ManagedObjectReference-s to datastore 
    *    objects.
    * @return list containing model info about the datastore(s)
    */
   private List<DatastoreBrowserItem> getDatastoreItems(
         ManagedObjectReference[] datastoreObjects) {
      List<DatastoreBrowserItem> dsItems = new ArrayList<DatastoreBrowserItem>();

      // A null fetch result gives an empty ArrayList. Otherwise the item order follows the
      // collection returned by the fetch command.
      Collection<DatastoreData> datasets =
            DataFetchCommandFactory.getDataFetchCommand(_dataService)
            .execute(DatastoreData.class, datastoreObjects);
      if (datasets == null) {
         return dsItems;
      }

      for (DatastoreData ds : datasets) {
         DatastoreItem dsItem = createDatastoreItem(ds);
         dsItems.add(dsItem);
      }

      return dsItems;
   }

   /**
    * Method to create a DatastoreItem
    */
   private DatastoreItem createDatastoreItem(DatastoreData data) {
      DatastoreItem dsItem = new DatastoreItem();

      dsItem.name = data.name;
      // The path is the bare datastore prefix, e.g. "[ds1]". getFilePath recognizes the trailing
      // ']' and joins child names to it with a space.
      dsItem.path = String.format("[%s]", dsItem.name);
      dsItem.spriteCssClass = data.primaryIconId;
      dsItem.totalCapacity = FormatUtil.getStorageFormatted(
            data.totalCapacity, 1, -1);
      dsItem.availableCapacity = FormatUtil.getStorageFormatted(
            data.availableCapacity, 1, -1);

      return dsItem;
   }

   /**
    * Creates a virtual folder item which should contain only files intended to 
    * be used as vm images (disk, cd, floppy)
    */
   private FolderItem createVmImagesFolderItem() {
      // A null FolderInfo selects the synthetic branch in createFolderItem.
      return createFolderItem(null, null);
   }

   private FolderItem createFolderItem(FolderInfo fInfo, String parentPath) {
      FolderItem fileFolderItem = new FolderItem();
      fileFolderItem.spriteCssClass = "vsphere-icon-folder";

      // The synthetic folder uses the placeholder path "<vmimages>" and has no modification time.
      // Real folders take their name, path and time from the FolderInfo.
      if (fInfo == null) {
         fileFolderItem.name = CommonUtils.text("vmImagesFolder.name");
         fileFolderItem.path = "<vmimages>";
      } else {
         fileFolderItem.name = fInfo.path;
         fileFolderItem.path = getFilePath(fileFolderItem.name, parentPath);
         fileFolderItem.lastModified = fInfo.modification;
      }

      return fileFolderItem;

   }

   private FileItem createFileItem(FileInfo fInfo, String parentPath) {
      FileItem fileItem = new FileItem();

      fileItem.name = fInfo.path;
      fileItem.path = getFilePath(fInfo.path, parentPath);
      fileItem.fileType = getFileType(fInfo);
      fileItem.spriteCssClass = getFileIcon(fInfo);
      fileItem.lastModified = fInfo.modification;
      fileItem.size = fInfo.fileSize;

      return fileItem;
   }

   /**
    * Joins a name to its parent with one rule per ending. For "vm.vmx": "[ds1]" gives "[ds1]
    * vm.vmx", "[ds1] dir/" gives "[ds1] dir/vm.vmx", and "[ds1] dir" also gives "[ds1]
    * dir/vm.vmx". parentPath must be non-null, because the trimmed value is dereferenced.
    */
   private String getFilePath(String fileName, String parentPath) {
      String filePath = null;
      parentPath = StringUtils.trim(parentPath);
      if (parentPath.endsWith("/")) {
         // Parent path already ends with a separator
         filePath = parentPath + fileName;
      } else if (parentPath.endsWith("]")) {
         // Parent path is the datastore root, e.g. "[ds]"
         filePath = String.format("%s %s", parentPath, fileName);
      } else {
         filePath = String.format("%s/%s", parentPath, fileName);
      }
      return filePath;
   }

   /**
    * TemplateVmConfigInfo is tested before VmConfigInfo. The template class extends VmConfigInfo,
    * so swapping the two tests would give templates the VM icon. Unrecognized types get the
    * generic file icon.
    */
   private String getFileIcon(FileInfo fInfo) {
      if (fInfo instanceof FloppyImageInfo) {
         return "icon-vSphere-dsFloppyImage";
      } else if (fInfo instanceof VmDiskInfo) {
         return "icon-vSphere-dsVmDisk";
      } else if (fInfo instanceof VmLogInfo) {
         return "icon-vSphere-dsVmLog";
      } else if (fInfo instanceof VmNvramInfo) {
         return "icon-vSphere-dsVmNvram";
      } else if (fInfo instanceof IsoImageInfo) {
         return "icon-vSphere-dsIsoImage";
      } else if (fInfo instanceof VmSnapshotInfo) {
         return "icon-vSphere-dsVmSnapshot";
      } else if (fInfo instanceof TemplateVmConfigInfo) {
         return "icon-vSphere-dsVmTemplate";
      } else if (fInfo instanceof VmConfigInfo) {
         return "vsphere-icon-vm";
      } else {
         return "icon-vSphere-dsFile";
      }
   }

   /**
    * Only two values are possible: VirtualDisk for disk files and File for everything else,
    * including ISO and floppy images.
    */
   private String getFileType(FileInfo fInfo) {
      String fileType = FileType.File.toString();
      // If it is VM disk file type
      if (fInfo instanceof VmDiskInfo) {
         fileType = FileType.VirtualDisk.toString();
      }
      return fileType;
   }

   /**
    * Returns localized File Type strings.
    */
   public String getLocalizedFileType(FileInfo fInfo) {
      // Same ordering rule as getFileIcon: the template test must stay ahead of VmConfigInfo. The
      // chosen key is returned as its localized text, and unknown types fall back to the generic
      // file key.
      String returntype = "";
      if (fInfo instanceof FloppyImageInfo) {
         returntype = "dsExplorer.floppyImage";
      } else if (fInfo instanceof IsoImageInfo) {
         returntype = "dsExplorer.isoImage";
      } else if (fInfo instanceof VmDiskInfo) {
         returntype = "dsExplorer.vmDisk";
      } else if (fInfo instanceof TemplateVmConfigInfo) {
         returntype = "dsExplorer.templateVMConfig";
      } else if (fInfo instanceof VmConfigInfo) {
         returntype = "dsExplorer.vmConfig";
      } else if (fInfo instanceof VmLogInfo) {
         returntype = "dsExplorer.vmLog";
      } else if (fInfo instanceof VmNvramInfo) {
         returntype = "dsExplorer.vmNvram";
      } else if (fInfo instanceof VmSnapshotInfo) {
         returntype = "dsExplorer.vmSnapshot";
      } else if (fInfo instanceof FolderInfo) {
         returntype = "dsExplorer.folder";
      } else {
         returntype = "dsExplorer.file";
      }
      return CommonUtils.text(returntype);
   }

   private FileSpec createFileSpec(String datastorePath, int queryType, 
                                  String matchPattern, 
                                  boolean isSearchSubFolder) {
      SearchSpec searchSpec = createSearchSpec(queryType, matchPattern);

      FileSpec fileSpec = new FileSpec();
      fileSpec.datastorePath = datastorePath;
      fileSpec.searchSpec = searchSpec;
      fileSpec.subFolders = isSearchSubFolder;

      return fileSpec;

   }

   /**
    * Builds one Query per file type requested by the fileQueryType bit mask: 0x1 disks, 0x2
    * floppy, 0x4 ISO, 0x8 VM config, 0x10 all files, 0x20 folders. For example, 0x5 gives
    * [IsoImageQuery, VmDiskQuery]. A mask with none of these bits yields an empty query array.
    */
   private SearchSpec createSearchSpec(int queryType, String matchPattern) {
      List<Query> listQuery = new ArrayList<Query>();

      // If by-flags value contains floppy images request...
      if ((queryType & FLOPPY_IMAGE_TYPE) > 0) {
         FloppyImageQuery floppyQuery = new FloppyImageQuery();
         listQuery.add(floppyQuery);
      }

      // If by-flags value contains ISO images request...
      if ((queryType & ISO_IMAGE_TYPE) > 0) {
         IsoImageQuery isoImageQuery = new IsoImageQuery();
         listQuery.add(isoImageQuery);
      }

      // If by-flags value contains VM disks request...
      if ((queryType & VM_DISK_TYPE) > 0) {
         VmDiskQuery vmDiskQuery = new VmDiskQuery();
         listQuery.add(vmDiskQuery);
      }

      // If by-flags value contains VM configs files request...
      if ((queryType & VM_CONFIG_FILES_TYPE) > 0) {
         VmConfigQuery vmCfgQuery = new VmConfigQuery();
         listQuery.add(vmCfgQuery);
      }

      // If flags value contains folder request...
      if ((queryType & FOLDERS_TYPE) > 0) {
         FolderQuery folderQuery = new FolderQuery();
         listQuery.add(folderQuery);
      }

      // If BY-FLAGS value actually contains ALL_FILES request...
      if ((queryType & ALL_FILES_TYPE) > 0) {
         // First, the "non-file" queries...

         //   Folders
         FolderQuery folderQuery = new FolderQuery();
         listQuery.add(folderQuery);
         //   Floppy images
         FloppyImageQuery floppyImageQuery = new FloppyImageQuery();
         listQuery.add(floppyImageQuery);
         //   ISO images
         IsoImageQuery isoImageQuery = new IsoImageQuery();
         listQuery.add(isoImageQuery);
         //   VMs config. files
         VmConfigQuery vmCfgQuery = new VmConfigQuery();
         listQuery.add(vmCfgQuery);
         //   VMs template config. files
         TemplateVmConfigQuery templateConfigQuery = new TemplateVmConfigQuery();
         listQuery.add(templateConfigQuery);
         //   VMs Log files
         VmLogQuery vmLogQuery = new VmLogQuery();
         listQuery.add(vmLogQuery);
         //   VMs NVRAM files
         VmNvramQuery vmNvramQuery = new VmNvramQuery();
         listQuery.add(vmNvramQuery);
         //   VMs Snapshot files
         VmSnapshotQuery vmSsQuery = new VmSnapshotQuery();
         listQuery.add(vmSsQuery);

         // ...Then add VM disks file query which has details...
         VmDiskQuery vmDiskQuery = new VmDiskQuery();
         // Capacity, extents and thin-provisioning details are requested only here. A disk listed
         // through the 0x1 flag alone carries none of them.
         VmDiskQuery.Details diskDetails = new VmDiskQuery.Details();
         diskDetails.capacityKb = true;
         // Needed to get disk extents
         diskDetails.diskExtents = true;
         diskDetails.thin = true;
         vmDiskQuery.details = diskDetails;
         listQuery.add(vmDiskQuery);

         // ...and finally add the "all files" query.
         Query files = new Query();
         // The plain Query is added last, after every typed query.
         listQuery.add(files);
      }

      Query[] querys = listQuery.toArray(new Query[0]);

      // Fill the search specification for match pattern, query list 
      // and search options.
      SearchSpec searchSpec = new SearchSpec();
      searchSpec.query = querys;
      searchSpec.searchCaseInsensitive = true;
      searchSpec.sortFoldersFirst = true;

      FileInfo.Details details = new FileInfo.Details();
      details.fileOwner = true;
      details.fileSize = true;
      details.fileType = true;
      details.modification = true;

      searchSpec.details = details;

      // With a null or empty pattern, matchPattern stays unset.
      if (!StringUtil.isNullOrEmpty(matchPattern)) {
         searchSpec.matchPattern = new String[]{matchPattern};
      }

      return searchSpec;
   }

}
