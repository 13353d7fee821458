package com.vmware.vise.reporting.util;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.version.internal.version6;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.reporting.ReportingException;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.Executor;

import org.apache.commons.logging.Log;

/** Handles the connection and the user session to a VC */
public class VcHandler {
   /** Task for create report operation */
   public static final String TASK_CREATE_REPORT = "com.vmware.vim.reporting.CreateReport";

   /** Task for import template operation */
   public static final String TASK_IMPORT_TEMPLATE = "com.vmware.vim.reporting.ImportTemplate";

   /** Task for remove template operation */
   public static final String TASK_REMOVE_TEMPLATE = "com.vmware.vim.reporting.RemoveTemplate";

   private static final String PROTOCOL_VIM_WEBSERVICES = "vimWebServices";

   private static final String QS_NAME_PREFIX = "VSPHERE-INVENTORY-SERVICE";

   /**
    * One cached pool shared by every handler and passed to each client it creates.
    */
   private static final Executor threadPool =
            ThreadPoolFactory.newCachedThreadPool(new WorkerThreadFactory(
                     "vchandler-pool"));

   private static Log _log = Logger.getLog(VcHandler.class);

   static {
      // Runs once, at class load, before any client is built. A failure is only logged, so loading
      // the class never fails here.
      try {
         final String[] namespaces = { "com.vmware.vim.binding.vim" };
         VmodlContext.initContext(namespaces);
      } catch (Exception e) {
         _log.warn("Could not init context", e);
      }
   }

   /**
    * Calling this forces class loading and so the static initializer above.
    */
   public static void init() {
      // empty method. Here to ensure static initializer is called
   }

   /** The url of this endpoint */
   private URI _serviceUri;

   /** The underlying connection to a VC */
   private Client _client;

   private com.vmware.vim.binding.vim.SessionManager _sessionManger;

   private UserSession _userSession;

   private ServiceInstanceContent _sicontent;

   private TaskManager _taskManager;

   private ServiceInstance _sinstance;

   /**
    * Leaves the service URI unset, and getClient requires one.
    */
   public VcHandler() {
      // Defer client creation to when needed to allow creating VcHandler
      // without any arguments
   }

   public VcHandler(String serviceUrl) throws Exception {
      // A malformed URL fails here, before any connection is made. The client and service content
      // are then fetched eagerly, which satisfies the assertions in the stub getters below.
      _serviceUri = new URL(serviceUrl).toURI();
      getClient();
      getSIContent();
   }

   /**
    * Makes sure a VI client connection exists
    * 
    * @throws Exception
    */
   public Client getClient() throws Exception {
      assert (_serviceUri != null);

      // Created once on first use and reused for every later stub.
      if (_client == null) {
         VmodlVersion vmodlVersion =
                  VmodlVersionMap.Factory.getVmodlVersionMap().getVersion(
                           version6.class);
         _client =
                  Client.Factory.createClient(_serviceUri,
                           vmodlVersion.getVersionClass(), threadPool);
      }
      return _client;
   }

   public ServiceInstanceContent getSIContent() {
      if (_client == null) {
         try {
            getClient();
         } catch (Exception e) {
            throw new ReportingException("Could not create client: "
                     + e.getMessage());
         }
      }
      // Fetched once and cached. This also sets _sinstance, which createTicket relies on.
      if (_sicontent == null) {
         // The service instance is addressed by a reference whose type and value are both
         // "ServiceInstance".
         ManagedObjectReference siMoRef = new ManagedObjectReference();
         siMoRef.setType("ServiceInstance");
         siMoRef.setValue("ServiceInstance");
         _sinstance = _client.createStub(ServiceInstance.class,
                  siMoRef);
         _sicontent = _sinstance.getContent();
      }

      return _sicontent;
   }

   /**
    * Returns {@link SessionManager} for this {@link VcHandler}.
    */
   public SessionManager getSessionManager() {
      // These assertions hold only after getSIContent has run, as the URL constructor ensures.
      // They are checked only when assertions are enabled.
      assert (_client != null);
      assert (_sicontent != null);

      if (_sessionManger == null) {
         _sessionManger =
                  _client.createStub(SessionManager.class,
                           _sicontent.getSessionManager());
      }

      return _sessionManger;
   }

   /**
    * Returns the current {@link UserSession}. Returned value may be null.
    */
   public UserSession getUserSession() {
      return _userSession;
   }

   /**
    * Logs into the VC using cloning session ticket
    */
   public UserSession loginWithCloneTicket(String cloneTicket) throws Exception {
      // Each login replaces the stored session, whatever it held before.
      _userSession = getSessionManager().cloneSession(cloneTicket);
      return _userSession;
   }

   /**
    * Logs into the VC using a session ticket
    */
   public UserSession loginWithSessionTicket(String sessionTicket)
            throws Exception {
      _userSession = getSessionManager().loginBySessionTicket(sessionTicket);
      return _userSession;
   }

   /**
    * Logs into the VC using the supplied user name and password
    */
   public UserSession loginWithCredentials(String userName, String password,
            String locale) throws Exception {
      _userSession = getSessionManager().login(userName, password, locale);
      return _userSession;
   }

   /**
    * Logs out of the VC.
    * 
    * @return boolean whether logout was successful
    */
   public boolean logout() {
      boolean loggedOut = false;

      try {
         // Uses the field directly, so a login must already have created the SessionManager stub.
         // Any failure yields false instead of an exception.
         _sessionManger.logout();
         loggedOut = true;
      } catch (Throwable e) {
         // logout failed
      }

      return loggedOut;
   }

   private boolean isAuthenticated() {
      // A null session counts as not authenticated. Otherwise the server decides whether the
      // session is still active.
      if (_userSession != null) {
         final boolean active =
                  getSessionManager().sessionIsActive(_userSession.key,
                           _userSession.userName);
         if (active) {
            return true;
         }
      }
      return false;
   }

   private TaskManager getTaskManager() {
      assert (_client != null);
      assert (_sicontent != null);

      if (_taskManager == null) {
         _taskManager =
                  _client.createStub(TaskManager.class,
                           _sicontent.getTaskManager());
      }

      return _taskManager;
   }

   /**
    * Acquires a session ticket to the logged in vc system.
    * 
    * @return {@link String} session ticket
    */
   public String createSessionTicket() {
      // This server round trip happens only when assertions are enabled.
      assert (isAuthenticated());

      try {
         // No service key is passed, unlike createTicket, which passes the QueryService key. Any
         // failure returns null.
         return _sessionManger.acquireSessionTicket(null);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Acquires a session ticket to the QueryService channel of the logged in VC.
    * 
    * @return {@link Ticket} to the QueryService
    */
   public Ticket createTicket() {
      final ManagedObjectReference sdRef =
               _sinstance.retrieveInternalContent().getServiceDirectory();

      if (null == sdRef) {
         throw new ReportingException("Could not access VC service directory.");
      }

      final ServiceDirectory sd =
               _client.createStub(ServiceDirectory.class,
                        sdRef);
      final ServiceDirectory.ServiceEndpoint se[] = sd.getService();

      String queryServiceUrl = null;
      String queryServiceKey = null;

      // The first endpoint whose instance name has the prefix and this VC's instance UUID, and whose
      // protocol is vimWebServices, wins.
      for (ServiceDirectory.ServiceEndpoint ep : se) {
         String protocol = ep.getProtocol();
         String name = ep.instanceName;
         String instanceUuid =
                  _sicontent.getAbout().getInstanceUuid();
         if (name.startsWith(QS_NAME_PREFIX)) {
            String expectedInstanceUuid = name.substring(name.indexOf("/") + 1);

            if (PROTOCOL_VIM_WEBSERVICES.equals(protocol)
                     && expectedInstanceUuid.equals(instanceUuid)) {
               queryServiceUrl = ep.getUrl();
               queryServiceKey = ep.getKey();
               break;
            }
         }
      }

      // Both the URL and the key are needed: the key scopes the ticket, the URL becomes its
      // endpoint.
      if ((null == queryServiceKey) || (null == queryServiceUrl)) {
         throw new ReportingException(
                  "Could not find QueryService. It may not be installed or properly running.");
      }

      String ticketClone;

      try {
         // Any failure, including Errors, is rethrown as ReportingException carrying only the
         // message.
         ticketClone = _sessionManger.acquireSessionTicket(queryServiceKey);
      } catch (Throwable e) {
         throw new ReportingException("Could not acquire session ticket: "
                  + e.getMessage());
      }

      // The ticket's five-second lifetime starts here.
      return new Ticket(ticketClone, queryServiceUrl);
   }

   public Task createTask() throws Exception {
      // Uses the root folder as the managed entity.
      return createTask(_sicontent.getRootFolder());
   }

   /**
    * Creates a task for login name on the supplied managed entity.
    * 
    * @param mor
    *           {@link ManagedObjectReference}
    * @return {@link Task}
    */
   public Task createTask(ManagedObjectReference mor) throws Exception {
      final boolean cancelable = Boolean.FALSE;
      final String parentTaskKey = null;

      // Always registers the create-report task id under the logged-in user's name, so a login
      // must have happened first.
      final TaskInfo tInfo =
               getTaskManager().createTask(mor, TASK_CREATE_REPORT,
                        _userSession.userName, cancelable, parentTaskKey);

      final Task task = _client.createStub(Task.class, tInfo.getTask());
      // Marked running at once, so callers receive an already started task.
      task.setState(TaskInfo.State.running, null, null);

      return task;
   }

   /**
    * Returns the parsed service url.
    * 
    * @return {@link String}
    */
   public String getServiceUrl() {
      // Returns null when no URI was given or it cannot be converted back to a URL.
      if (_serviceUri == null) {
         return null;
      } else {
         try {
            return _serviceUri.toURL().toExternalForm();
         } catch (MalformedURLException e) {
            return null;
         }
      }
   }
}
