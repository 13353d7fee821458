package com.vmware.vsphere.client.common.storage;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.ModelMetadata;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.http.transport.urlResolver.DatastoreFileUploadUrlResolver;
import com.vmware.vise.vim.tasks.TaskMonitor;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The properties of the datastore browser: the datastores that a VM, host or cluster can browse,
 * the files of a datastore's folder, which the datastore's browser on the VC searches, and the
 * HTTPS addresses of datastore files on the VC, to which uploads go.
 */
public class DatastoreBrowserPropertyProvider implements PropertyProviderBean {

   private static final String VC_HOST_NAME = "VirtualCenter.FQDN";

   private static final String VC_HTTPS_PORT = "WebService.Ports.https";

   private final DataService _dataService;

   private final TaskMonitor _taskMonitor;

   public DatastoreBrowserPropertyProvider(DataService dataService, TaskMonitor taskMonitor) {
      _dataService = dataService;
      _taskMonitor = taskMonitor;
   }

   /**
    * The datastores of a host or a compute resource, or of the host that a VM runs on.
    */
   @ModelMetadata(type = { "VirtualMachine", "HostSystem", "ComputeResource", "ClusterComputeResource" },
         property = "searchableDatastore")
   public ManagedObjectReference[] getSearchableDatastore(ManagedObjectReference entity) throws Exception {
      if (ManagedObjectUtil.isOfType(entity, VirtualMachine.class)) {
         entity = QueryUtil.getProperty(_dataService, entity, "runtime.host");
      }
      return entity == null ? null
            : (ManagedObjectReference[]) QueryUtil.getProperty(_dataService, entity, "datastore");
   }

   /**
    * The files of the spec's datastore folder (and of its sub-folders if the spec says so): the
    * datastore's browser runs the search as a task, whose end is awaited; the result holds the
    * task's SearchResults (or an array of them) or its fault.
    */
   @ModelMetadata(type = "Datastore", property = "file")
   public OperationResult getFile(ManagedObjectReference datastore, FileSpec spec) throws Exception {
      ManagedObjectReference browserRef = QueryUtil.getProperty(_dataService, datastore, "browser");
      DatastoreBrowser browser = ManagedObjectUtil.getManagedObject(browserRef);
      ManagedObjectReference task = spec.subFolders
            ? browser.searchDatastoreSubFolders(spec.datastorePath, spec.searchSpec)
            : browser.searchDatastore(spec.datastorePath, spec.searchSpec);
      TaskInfo info = _taskMonitor.monitorTask(task);

      OperationResult result = new OperationResult();
      result.entity = datastore;
      result.propertyName = "file";
      result.parameter = spec;
      result.task = task;
      result.result = info.result;
      result.error = info.error;
      return result;
   }

   /**
    * The HTTPS addresses of files of the datastore, at the host name and HTTPS port of the VC's
    * settings. The parameter holds the datacenter's reference ("datacenterId") and the paths
    * ("datastorePath"), each "[datastore] folder/file" or a path within the datastore.
    */
   @ModelMetadata(type = "Datastore", property = DatastoreFileUploadUrlResolver.FILE_UPLOAD_URLS)
   public String[] getDatastoreFilesUrls(ManagedObjectReference datastore, Map<String, Object> params)
         throws Exception {
      VcService vc = VimSessionUtil.getService(datastore.getServerGuid());
      ServiceInstanceContent content = vc.getServiceInstanceContent();
      OptionManager settings = vc.getManagedObject(content.getSetting());
      String host = String.valueOf(settings.queryView(VC_HOST_NAME)[0].getValue());
      int port = Integer.parseInt(String.valueOf(settings.queryView(VC_HTTPS_PORT)[0].getValue()));
      String query = "dcPath=" + encodeQueryValue(inventoryPath((ManagedObjectReference) params.get("datacenterId")))
            + "&dsName=" + encodeQueryValue(QueryUtil.getProperty(_dataService, datastore, "name"));

      String[] paths = (String[]) params.get("datastorePath");
      String[] urls = new String[paths.length];
      for (int i = 0; i < paths.length; i++) {
         String path = paths[i].trim();
         if (path.startsWith("[")) {
            path = path.substring(path.indexOf(']') + 1).trim();
         }
         urls[i] = new URI("https", null, host, port, "/folder/" + path, null, null).toASCIIString()
               + "?" + query;
      }
      return urls;
   }

   /**
    * The value, percent-encoded as UTF-8 for use in a query parameter.
    */
   private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
      return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
   }

   /**
    * The names of the entity and of the folders above it up to the root folder, joined by "/".
    */
   private String inventoryPath(ManagedObjectReference entity) throws Exception {
      String path = QueryUtil.getProperty(_dataService, entity, "name");
      ManagedObjectReference parent = QueryUtil.getProperty(_dataService, entity, "parent");
      while (parent != null && QueryUtil.getProperty(_dataService, parent, "parent") != null) {
         path = QueryUtil.getProperty(_dataService, parent, "name") + "/" + path;
         parent = QueryUtil.getProperty(_dataService, parent, "parent");
      }
      return path;
   }
}
