/*
 * Derives an upload URL for a datastore file from three request parameters. The datacenter and
 * datastore ids are turned into managed object references. The datastore is then queried through
 * the data service for its parameterized datastoreFilesUrls property, given the datacenter and a
 * one-element path array. Only a reply of exactly one String array holding exactly one entry
 * yields a URL; any other reply or any exception yields null, which the upload handler turns into
 * a failure.
 */
package com.vmware.vise.vim.http.transport.urlResolver;

import com.google.common.collect.ImmutableList;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.StringUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatastoreFileUploadUrlResolver implements IUploadUrlResolver
{
   private static final Log _logger = LogFactory
         .getLog(DatastoreFileUploadUrlResolver.class);

   private static final String DATACENTER = "datacenterId";

   private static final String DATASTORE = "datastoreId";

   private static final String DATASTORE_PATH = "datastorePath";

   /**
    * Used both as the queried property name and as the key of its parameter spec.
    */
   public static final String FILE_UPLOAD_URLS = "datastoreFilesUrls";

   private final DataService _dataService;

   private final ObjectReferenceService _objectReferenceService;


   public DatastoreFileUploadUrlResolver(
         DataService dataService, ObjectReferenceService referenceService)
   {
      this._dataService = dataService;
      this._objectReferenceService = referenceService;
   }

   /**
    * All three parameters must be non-empty; this is checked only here, and resolveUrl does not
    * check them again.
    */
   @Override
   public boolean canResolveUrl(HttpServletRequest request)
   {
      return !StringUtil.isNullOrEmpty(request.getParameter(DATACENTER))
            && !StringUtil.isNullOrEmpty(request.getParameter(DATASTORE))
            && !StringUtil.isNullOrEmpty(request.getParameter(DATASTORE_PATH));
   }

   @Override
   public URL resolveUrl(HttpServletRequest request)
   {
      URL uploadURL = null;

      String datacenterId = request.getParameter(DATACENTER);
      String datastoreId = request.getParameter(DATASTORE);
      String datastorePath = request.getParameter(DATASTORE_PATH);

      // The ids arrive as request strings and are turned into the references the property query
      // needs.
      ManagedObjectReference datacenter = (ManagedObjectReference)_objectReferenceService.getReference(datacenterId);
      ManagedObjectReference datastore = (ManagedObjectReference)_objectReferenceService.getReference(datastoreId);

      Map<String,Object> serverParams = new HashMap<>();
      serverParams.put(DATACENTER, datacenter);
      // The path is wrapped in a one-element array, and a single URL is expected back for it.
      serverParams.put(DATASTORE_PATH, new String[]{ datastorePath });

      ParameterSpec spec = new ParameterSpec();
      spec.propertyName = FILE_UPLOAD_URLS;
      spec.parameter = serverParams;

      Map<String, List<ParameterSpec>> specs =
            new HashMap<String, List<ParameterSpec>>();
      specs.put(FILE_UPLOAD_URLS, ImmutableList.of(spec));

      try {

         PropertyValue[] pvs = QueryUtil.getProperties(_dataService,
               datastore, new String[] { FILE_UPLOAD_URLS }, specs);

         // Each check guards a shape the reply must have; for example, two property values, or a
         // String array with two URLs, leave uploadURL null.
         if (pvs != null && pvs.length == 1 && pvs[0].value instanceof String[]) {
            String[] uploadUrls = (String[]) pvs[0].value;
            if (uploadUrls != null && uploadUrls.length == 1) {
               uploadURL = new URL(uploadUrls[0].toString());
            }
         }

      } catch (Exception e) {
         // Query failures and malformed URL text are logged and swallowed here, so the caller sees
         // only a null result.
         _logger.error("Datastore file upload URL cannot be resolved due to an exception.", e);
      }

      return uploadURL;
   }

}
