/*
 * Stores report templates, builds reports from them and renders documents from reports, checking
 * each public operation against a SecurityContext and delegating storage to a PersistencyService.
 * Report and document creation are wrapped in Callable tasks and submitted to one static thread
 * pool shared by all instances. The calling thread then blocks on Future.get, so the pool does the
 * work but each call still returns only when it is finished. Searching, and therefore deleteReport
 * and searchObj, needs the persistence service to also implement SearchService. retrieveObj adds
 * localized Properties to BaseObject instances read back by searchObj and updateObj.
 */
package com.vmware.vise.reporting.service;

import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vise.reporting.ReportDef;
import com.vmware.vise.reporting.ReportGenerator;
import com.vmware.vise.reporting.ReportModifier;
import com.vmware.vise.reporting.ReportingException;
import com.vmware.vise.reporting.service.SearchService.SearchMode;
import com.vmware.vise.reporting.service.SecurityContext.Operation;
import com.vmware.vise.reporting.service.data.BaseObject;
import com.vmware.vise.reporting.service.data.Document;
import com.vmware.vise.reporting.service.data.DocumentImpl;
import com.vmware.vise.reporting.service.data.Report;
import com.vmware.vise.reporting.service.data.ReportImpl;
import com.vmware.vise.reporting.service.data.ReportingObject;
import com.vmware.vise.reporting.service.data.Template;
import com.vmware.vise.reporting.service.data.TemplateImpl;
import com.vmware.vise.reporting.service.data.Uri;
import com.vmware.vise.reporting.util.Logger;
import com.vmware.vise.reporting.util.Ticket;
import com.vmware.vise.reporting.util.Utils;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;

public class ReportingServiceImpl implements ReportingService
{
   private static Log _log = Logger
         .getLog(ReportingServiceImpl.class);

   private PersistencyService _persistencyService;
   /**
    * The constructor sets this to GRANT_ALL, so unless it is replaced every permission check
    * passes, REPORT_LOCALE is English and deleteDocument uses "GRANT_ALL" as the per-user folder
    * name.
    */
   private SecurityContext _securityContext;
   private ReportGenerator _reportGenerator;


   /**
    * @param reportGenerator
    * @param persistencyService
    */
   public ReportingServiceImpl(ReportGenerator reportGenerator,
         PersistencyService persistencyService)
   {
      super();
      this._reportGenerator = reportGenerator;
      this._persistencyService = persistencyService;
      _securityContext = SecurityContext.GRANT_ALL;
   }


   @Override
   public Uri addTemplate(ReportDef reportDef)
         throws SecurityContext.PermissionException
   {
      _securityContext.assertPermission(Operation.ADD_TEMPLATE);
      TemplateImpl template = new TemplateImpl(reportDef);
      _persistencyService.persist(template);
      _log.debug(template + " created and persisted");
      _log.trace("-> persisted meta-data: "
            + "\n"
            + Logger.dump(template.getParams())
            );
      return template.getUri();
   }

   @Override
   public Document createDocument(Uri uri, Map<String, Object> params)
         throws SecurityContext.PermissionException
   {
      _securityContext.assertPermission(Operation.CREATE_DOCUMENT);
      Report report = (Report)_persistencyService.getObject(uri);
      // A null map is replaced with a new one; otherwise the caller's own map is modified, and any
      // REPORT_LOCALE the caller set is overwritten by the context's locale.
      if (params == null) {
         params = new HashMap<>();
      }
      params.put("REPORT_LOCALE",
            _securityContext.getLocale());
      Task vcTask = null;
      // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or different
      // manifest value leaves task handling off.
      boolean vcTaskEnabled = Boolean.parseBoolean(report.getManifest()
            .getProperty("vcTaskEnabled"));
      if (vcTaskEnabled) {
         try {
            params.put("VC_TASK", vcTask);
         } catch (Exception ex) {
            vcTaskEnabled = false;
            _log.error("Could not create Task object", ex);
         }
      }

      // Everything from submission to persistence is caught here. A generator failure arriving as
      // ExecutionException from future.get, or a persistence failure, surfaces as
      // ReportingException; the permission check and the Report cast above run before the try and
      // are not wrapped.
      try {
         Future<Document> future = doCreateDocument(report, params);
         Document document = future.get();

         _persistencyService.persist(document);
         _log.debug(document + " created and persisted");
         return document;
      } catch (Exception ex) {
         if (vcTaskEnabled && vcTask != null) {
            try {
               vcTask.setState(TaskInfo.State.error, null, null);
            } catch (InvalidState ex0) {
               _log.error("Could not set error state on Task object", ex0);
            }
         }
         throw new ReportingException(ex);
      }
   }

   @Override
   public Report createReport(Uri templateUri, Map<String, Object> params)
         throws SecurityContext.PermissionException
   {
      _securityContext.assertPermission(Operation.CREATE_REPORT);
      Template template = (Template)_persistencyService.getObject(templateUri);
      Report report;
      try {
         // future.get blocks until the pool thread finishes; a failing ReportModifier arrives here
         // inside an ExecutionException and is rethrown as ReportingException.
         Future<Report> future = doCreateReport(template, params);
         report = future.get();
      } catch (Exception ex) {
         _log.error("ReportingService couldn't createReport", ex);
         throw new ReportingException(ex);
      }
      // Persisting sits outside the try, so storage errors propagate unwrapped.
      _persistencyService.persist(report);
      _log.debug(report + " created and persisted");
      return report;
   }

   @Override
   public void deleteDocument(Uri uri)
         throws SecurityContext.PermissionException
   {
      // The document is loaded first because the DELETE_DOCUMENT check receives it as the object;
      // getDocument itself also requires READ_DOCUMENT.
      Document document = getDocument(uri);
      _securityContext.assertPermission(Operation.DELETE_DOCUMENT, document);

      if (Boolean.parseBoolean(System.getProperty("documents.filebased"))) {
         // The path is userstorage/userId/uri.format. For example, storage "/store", user
         // "GRANT_ALL", a Uri printing as "u1" and FORMAT "pdf" give "/store/GRANT_ALL/u1.pdf"; if
         // documents.userstorage is unset, string concatenation inserts "null".
         String fileDir = System.getProperty("documents.userstorage") + File.separator
               + _securityContext.getUserId();
         String filePath = fileDir
               +File.separator
               +uri.toString()
               +"."
               +document.get("com_vmware_reporting_FORMAT");
         File documentFile = new File(filePath);

         // A missing file is skipped without error, and the stored record is removed below either
         // way.
         if (documentFile.exists()) {
            _log.debug("Deleting file: " + documentFile.getAbsolutePath());
            documentFile.delete();
         }
      }

      _persistencyService.delete(uri);
      _log.debug(uri + " deleted");
   }



   @Override
   public void deleteReport(Uri uri) throws SecurityContext.PermissionException {
      // The stored report is fetched so the context can judge the DELETE_REPORT permission against
      // the report itself.
      _securityContext.assertPermission(Operation.DELETE_REPORT,
            _persistencyService.getObject(uri));
      // Delete all Report's corresponding Document objects.
      List<Uri> uris = search(createDocumentsQuery(uri), SearchMode.AND.name());
      _log.debug("Deleting all Report's " + uris.size() + " Document objects.");
      for (Uri docUri : uris) {
         deleteDocument(docUri);
      }
      _persistencyService.delete(uri);
      _log.debug(uri + " deleted");
   }


   @Override
   public Document getDocument(Uri uri)
   {
      _securityContext.assertPermission(Operation.READ_DOCUMENT);
      Document document = (Document)_persistencyService.getObject(uri);
      _log.debug(uri + " retrieved: " + document);
      return document;
   }

   @Override
   public Report getReport(Uri uri)
   {
      _securityContext.assertPermission(Operation.READ_REPORT);
      Report report = (Report)_persistencyService.getObject(uri);
      _log.debug(uri + " retrieved: " + report);
      return report;
   }

   @Override
   public Template getTemplate(Uri uri)
   {
      _securityContext.assertPermission(Operation.READ_TEMPLATE);
      Template template = (Template)_persistencyService.getObject(uri);
      _log.debug(uri + " retrieved: " + template);
      return template;
   }

   @Override
   public void removeTemplate(Uri uri) throws SecurityContext.PermissionException
   {
      _securityContext.assertPermission(Operation.REMOVE_TEMPLATE);
      _persistencyService.delete(uri);
      _log.debug(uri + " deleted");
   }

   @Override
   public List<Uri> search(List<SearchItem> query, String mode)
         throws SecurityContext.PermissionException
   {
      _securityContext.assertPermission(Operation.SEARCH_OBJECTS);
      // Search works only if the persistence service object also implements SearchService;
      // otherwise a plain RuntimeException is thrown.
      if (!hasSearchService()) {
         throw new RuntimeException("The currently running PersistencyService "
               + "doesn't offer search capabilities");
      }
      try {
         // SearchMode.valueOf accepts only the exact names "AND" and "OR"; any other string throws
         // IllegalArgumentException, which is not caught here and so is not wrapped. Only
         // ServiceException becomes ReportingException.
         return ((SearchService)_persistencyService)
               .search(query, SearchMode.valueOf(mode));
      } catch (ServiceException ex) {
         _log.warn("Search unsuccessful: " + ex.getLocalizedMessage());
         throw new ReportingException(ex);
      }
   }

   @Override
   public List<Object> searchObj(List<SearchItem> query, String mode)
         throws SecurityContext.PermissionException
   {
      _securityContext.assertPermission(Operation.SEARCH_OBJECTS);
      // Each found Uri is read again through retrieveObj, so results keep search order and
      // BaseObject instances carry LocalizedResource.
      List<Uri> uris = search(query, mode);
      List<Object> objs = new ArrayList<>(uris.size());
      for (Uri uri : uris) {
         objs.add(retrieveObj(uri));
      }

      return objs;
   }

   @Override
   public ReportingObject updateObj(ReportingObject obj,
         Map<String, Object> params)
   {
      // Only obj's Uri is used; the stored object is read fresh and the caller's instance is not
      // changed.
      ReportingObject storedObj = (ReportingObject)_persistencyService.getObject(obj.getUri());

      // Entries are copied into the stored params, overwriting values with the same key; a null
      // params map throws NullPointerException.
      for (Map.Entry<String, Object> entry : params.entrySet()) {
         storedObj.getParams().put(entry.getKey(), entry.getValue());
      }

      _persistencyService.persist(storedObj);

      // Reading back through retrieveObj returns the persisted state plus LocalizedResource,
      // replacing the argument.
      obj = (ReportingObject)retrieveObj(obj.getUri());

      return obj;
   }

   //--- private methods ---
   private Future<Document> doCreateDocument(Report report,
         Map<String, Object> params)
   {
      // With no REPORTING_DEFINITION_FORMAT the check is skipped. Otherwise the value must exactly
      // equal one of the generator's formats, so "X" against a generator listing only "Y" throws.
      // This happens on the calling thread before anything is submitted, and createDocument wraps
      // it again.
      String format = report.getManifest().getProperty("REPORTING_DEFINITION_FORMAT");
      if (format != null) {
         boolean found = false;
         for (String f : _reportGenerator.getSupportedReportingFormats()) {
            if (format.equals(f)) {
               found = true;
               break;
            }
         }

         if (!found) {
            _log.warn("The given reort (" + report.getName() + ") requires "
                  + "a format ("
                  + format
                  + ") that is not supported");
            throw new ReportingException("Unsupported reporting format: "
                  + format);
         }
      }

      Callable<Document> task = new DocumentCreationTask(report, params);
      return _executor.submit(task);
   }


   private Future<Report> doCreateReport(Template template,
         Map<String, Object> params)
   {
      Callable<Report> task = new ReportCreationTask(template, params);
      return _executor.submit(task);
   }

   /**
    * Passed to ThreadPoolFactory for the shared executor: core size 1, maximum 4, queue capacity
    * 20 and an idle time of 20 seconds. MAX_RETRY bounds the ticket retries in
    * DocumentCreationTask.
    */
   private static int POOL_SIZE = 1;
   private static int QUEUE_SIZE = 20;
   private static int MAX_POOL_SIZE = 4;
   private static int KEEP_ALIVE_TIME = 20; //in seconds
   private static int MAX_RETRY = 3;

   /**
    * Must stay above _executor, because static initializers run in textual order and moving it
    * below would hand a null queue to the factory.
    */
   private static BlockingQueue<Runnable> _queue = new ArrayBlockingQueue<Runnable>(QUEUE_SIZE);

   /**
    * Static, so every ReportingServiceImpl instance shares these worker threads and this queue.
    */
   private static ThreadPoolExecutor _executor = ThreadPoolFactory
         .newThreadPool(POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
               TimeUnit.SECONDS, _queue, new WorkerThreadFactory(
                     "reporting-service-pool"));

   /**
    * A non-static inner class because call() needs the enclosing instance's _reportGenerator. Each
    * instance has its own retry counter, so retries for one submission don't affect others.
    */
   private class DocumentCreationTask implements Callable<Document>
   {
      private Report _report;
      private Map<String, Object> _parameters;
      private int _retryCount;

      /**
       * @param report
       * @param params
       */
      public DocumentCreationTask(Report report, Map<String, Object> params)
      {
         this._report = report;
         this._parameters = params;
         this._retryCount = 0;
      }


      @Override
      public Document call() throws Exception
      {
         // Later puts win: report params first, then caller params, then ReportUri and
         // CreationDate. A caller-supplied "ReportUri" is therefore always replaced by the
         // report's own Uri.
         Map<String, Object> reportParams = new HashMap<>(_report.getParams());
         reportParams.putAll(_parameters);
         reportParams.put("ReportUri", _report.getUri().toString());
         reportParams.put("CreationDate", new Date());

         File generated = null;
         try {
            generated = _reportGenerator.generate(_report, reportParams);
         } catch (Exception ex) {
            // retry when the report requires a ticket that has expired
            boolean needTicket =
                  Boolean.parseBoolean(_report.getManifest()
                        .getProperty("ticketRequired"));
            boolean retry = false;
            if(needTicket){
               // A retry needs three things: manifest ticketRequired is "true", the params hold a
               // "ticket", and that ticket reports expiry. The value must be a Ticket or the cast
               // throws ClassCastException. Any other failure is rethrown unchanged.
               Object ticket = reportParams.get("ticket");
                  if(ticket!=null){
                     retry = ((Ticket)ticket).hasExpired();
                  }
            }
            // The retry recurses into call(), rebuilding the parameters with a fresh CreationDate.
            // _retryCount is 0, 1 and 2 before the three recursive calls, so one submission runs
            // generate at most four times.
            if (retry && _retryCount<MAX_RETRY) {
               _log.debug("DocumentCreationTask: retry attempt # " + _retryCount );
               _retryCount++;
               return call();
            }
            throw ex;
         }

         _log.debug("Document created for Report " + _report.toString());
         return new DocumentImpl(_report, generated);
      }
   }

   //inner class to allow for potential modification of Report
   private static class ReportCreationTask implements Callable<Report>
   {
      private Template _template;
      private Map<String, Object> _parameters;

      /**
       * @param template
       * @param params
       */
      public ReportCreationTask(Template template, Map<String, Object> params)
      {
         this._template = template;
         this._parameters = params;
      }

      @Override
      public Report call() throws Exception
      {
         // The stored Template is the starting ReportDef. Modifiers may return other instances,
         // while the template itself still supplies the Uri and params below.
         ReportDef reportDef = _template;
         _log.debug("Creating Report...");

         //make modifications to reportDef
         String rmName =
               reportDef.getManifest().getProperty("ReportModifier");
         if (rmName != null && !rmName.isEmpty()) {
            String[] rms = rmName.split(",");
            _log.debug(rms.length + " ReportModifiers detected:");
            for (String rm : rms) {
               ReportModifier reportModifier = null;
               try {
                  reportModifier = (ReportModifier)Class.forName(rm)
                        .newInstance();
                  _log.debug("   ReportModifier '" + rm + "' applied");

               } catch (Exception ex) {
                  // Any failure to load, instantiate or cast the class ends the whole task with
                  // ServiceException, whatever the cause.
                  _log.error("ReportModifier class '" + rm + "' not found", ex);
                  throw new ServiceException("ReportModifier class '" + rm
                        + "' not found", ex);
               }
               ReportDef previous = reportDef;
               reportDef = reportModifier.modify(reportDef, _parameters);
               // An equal result is still accepted; it only logs a warning.
               if (previous.equals(reportDef)) {
                  _log.warn("The ReportDef instance returned by the "
                        + "ReportModifier '"
                        + rm
                        + "' is identical to its input");
               }
            }
         }

         //create Report object
         Map<String, Object> params = new HashMap<>(_template.getParams());
         // Template params come first and caller params override them; null caller params are
         // allowed here, though the modifiers above received null.
         if (_parameters != null) {
            params.putAll(_parameters);
         }
         _log.debug("Report created for Template " + _template.toString());
         // The Report is built from the modified definition but keeps the template's Uri as its
         // origin.
         return new ReportImpl(reportDef, _template.getUri(), params);
      }

   }

   private Object retrieveObj(Uri uri)
   {
      Object obj = _persistencyService.getObject(uri);

      // Only BaseObject instances gain LocalizedResource, chosen by the context's locale and
      // placed in the object's params map; other objects are returned unchanged.
      if (obj instanceof BaseObject) {
         BaseObject baseObj = (BaseObject)obj;
         Properties localizedResource =
               Utils.getLocalizedResource(baseObj, _securityContext.getLocale());
         baseObj.getParams().put("LocalizedResource", localizedResource);
      }

      return obj;
   }


   private static List<SearchItem> createDocumentsQuery(Uri reportUri) {
      // query uses internal object type identifiers
      ArrayList<SearchItem> query = new ArrayList<>();
      // Both keys pass SearchItem's key check. With AND mode, only Documents whose ReportUri
      // equals this report's uid match.
      query.add(new SearchItem("ObjectType", "EQUALS", "Document"));
      query.add(new SearchItem("ReportUri", "EQUALS", reportUri.getUid()));
      return query;
   }

   /**
    * Also false when no persistence service is set.
    */
   private boolean hasSearchService()
   {
      return _persistencyService != null
            && _persistencyService instanceof SearchService;
   }

}
