package com.vmware.vise.vim.cm.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vim.binding.cis.cm.ComponentManager;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.ServiceInstanceContent;
import com.vmware.vim.binding.cis.cm.ServiceManager;
import com.vmware.vim.binding.cis.cm.ServiceType;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.cis.cm.site.Folder;
import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vim.binding.impl.cis.cm.site.FolderImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.core.exception.UnmarshallException;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.vim.VimServicesUtil;
import com.vmware.vise.vim.cm.ComponentManagerConnectionException;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.cm.LoginCallback;
import com.vmware.vise.vim.commons.vmomi.ClientWithSharedHttpConfig;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;
import com.vmware.vise.vim.commons.vmomi.OpIdAwareClientFactory;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.internal.Config;

import java.net.URI;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * An impl of ComponentManagerService to be used to access methods provided by
 * Component Manager MOB.
 */
public class ComponentManagerServiceImpl implements ComponentManagerService {
   // Embedded class
   private static class CMServiceHolder {
      private final Client _client;
      private final URI _cmUri;
      private final ServiceManager _serviceManager;
      private final ComponentManager _cm;

      /**
       * Indicates if the client in the holder is logged in to ComponentManager
       */
      private volatile boolean _clientIsLoggedIn = false;

      public CMServiceHolder(final URI cmUri, final Client client,
            final ComponentManager cm, final ServiceManager serviceManager) {

         _client = client;
         _cmUri = cmUri;
         _cm = cm;
         _serviceManager = serviceManager;
      }

      public Client getClient() { return _client; }
      public URI getCMUri() { return _cmUri; }
      public ComponentManager getComponentManager() { return _cm; }
      public ServiceManager getServiceManager() { return _serviceManager; }
      public boolean isLoggedIn() { return _clientIsLoggedIn; }

      /**
       * Login is synchronized together with logout, so a login and a logout on one holder never
       * interleave.
       */
      public synchronized void login(final LoginCallback loginCallback)
            throws ComponentManagerFault {

         // Log out first so that a login is never repeated on a logged-in client
         logout();

         _logger.info("Logging into CM at " + _cmUri);
         loginCallback.login(_cm);
         // The flag is set only after the callback returns. If the callback throws, the flag stays
         // false from the logout above, and the next caller tries the login again.
         _clientIsLoggedIn = true;
      }

      /**
       * Logout from the current client, but always set _clientIsLoggedIn to false
       */
      public synchronized void logout() {

         // The _clientIsLoggedIn flag is used to skip the logout call when not logged in
         if (!_clientIsLoggedIn) {

            if (_logger.isDebugEnabled()) {
               _logger.debug("Not logging out of CM at " + _cmUri +
                  " because the client isn't logged in");
            }
         } else {

            // Use try-catch to ensure that the _clientIsLoggedIn flag
            // gets reset even if the logout call throws.
            try {
               _logger.info("Logging out of CM at " + _cmUri);
               _cm.logout();
               _clientIsLoggedIn = false;
            } catch (RuntimeException e) {
               _logger.error("Failed to log out of CM", e);
            }
            // The flag is cleared whether _cm.logout() returned or threw. A failed logout
            // therefore never leaves the holder marked as logged in.
            _clientIsLoggedIn = false;
         }
      }
   }

   private final String NOT_AUTHENTICATED_ERROR =
      "cm.exception.securityError.notAuthenticated";

   private final int MAX_RETRY_COUNT = 2;

   private volatile CMServiceHolder _cmServiceHolder = null;

   private final ComponentManagerLocator _locator;
   private final VmodlContext _vmodlContext;
   private final LoginCallback _loginCallback;

   private final RequestRetryCallback _retryCallback =
      createNotAuthenticatedInterceptor();

   /**
    * Stores a task for performing CM auth
    */
   private final AtomicReference<Future<CMServiceHolder>> _cmAuthTaskReference =
      new AtomicReference<Future<CMServiceHolder>>();

   private static final Log _logger = LogFactory
      .getLog(ComponentManagerServiceImpl.class);

   private static final Class<version1> CM_VMODL_VERSION = version1.class;

   private static final String POOL_NAME = "cm-service-pool";

   private static final long LOCK_ACQUISITION_THRESHOLD_NANOS =
      TimeUnit.MILLISECONDS.toNanos(500);

   private static final long TASK_COMPLETION_THRESHOLD_NANOS =
      TimeUnit.SECONDS.toNanos(2);

   /**
    * A dedicated pool for actual VMOMI tasks.
    */
   private static final ExecutorService EXECUTOR =
      ThreadPoolFactory.newQueingCachedThreadPool(
         10,
         new WorkerThreadFactory(POOL_NAME),
         5L, TimeUnit.MINUTES,
         1L, TimeUnit.MINUTES,
         QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS
      );

   // Note that _legacyHttpConfigPoolRef is AtomicReference to allow tests to set it
   private static final AtomicReference<SharedHttpConfigPool> _legacyHttpConfigPoolRef = new AtomicReference<>();

   private static final long MAX_ACCEPTABLE_RETRY_TIME = TimeUnit.SECONDS.toNanos(5);

   private final HttpConfigurationProvider _httpConfigProvider;

   /**
    * Creates the service using the shared legacy HTTP configuration pool.
    *
    * @param locator - Represents the ComponentManager's location and operating environment.
    * @param loginCallback - Callback used by client to authenticate with the ComponentManager.
    * @param vmodlContext - An object that contains the VMODL types to use by the client.
    */
   @Deprecated // Use the four-argument constructor instead
   public ComponentManagerServiceImpl(final ComponentManagerLocator locator,
         final LoginCallback loginCallback, final VmodlContext vmodlContext) {
      // All instances built with this constructor share the one static pool from
      // getLegacyHttpConfigPool.
      this(locator, loginCallback, vmodlContext, getLegacyHttpConfigPool());
   }

   /**
    * Creates the service.
    *
    * @param locator - Represents the ComponentManager's location and operating environment.
    * @param loginCallback - Callback used by client to authenticate with the ComponentManager.
    * @param vmodlContext - An object that contains the VMODL types to use by the client.
    * @param httpConfigProvider - The {@link HttpConfigurationProvider} used to obtain HTTP configurations.
    */
   public ComponentManagerServiceImpl(final ComponentManagerLocator locator,
         final LoginCallback loginCallback, final VmodlContext vmodlContext,
         final HttpConfigurationProvider httpConfigProvider) {

      this._locator = locator;
      this._loginCallback = loginCallback;
      this._vmodlContext = vmodlContext;
      this._httpConfigProvider = httpConfigProvider;
   }

   @VisibleForTesting
   static void setHttpConfigPool(@Nullable final SharedHttpConfigPool httpConfigPool) {
      // Can be set to null to reset to lazy init
      _legacyHttpConfigPoolRef.set(httpConfigPool);
   }

   public static SharedHttpConfigPool getLegacyHttpConfigPool() {
      for (;;) {
         final SharedHttpConfigPool current = _legacyHttpConfigPoolRef.get();
         if (current != null) {
            return current;
         }

         final SharedHttpConfigPool newlyCreated = SharedHttpConfigPool.builder()
               .maxConnections(Config.VMOMI_HTTP_CONNECTION_POOL_SIZE_CM)
               .timeoutInMillis(Config.VMOMI_HTTP_SOCKET_TIMEOUT_CM)
               .connectionTimeoutInMillis(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_CM)
               .build();
         // Lazy init runs without a lock. If two threads race, only the first compareAndSet
         // succeeds, and the other thread returns the stored pool on its next pass. The pool it
         // built itself goes unused.
         if (_legacyHttpConfigPoolRef.compareAndSet(null, newlyCreated)) {
            return newlyCreated;
         }

         // Else somebody else initialized it, just go back to the beginning and get it
      }
   }

   /**
    * @see com.vmware.vise.vim.cm.ComponentManagerService#getServiceUrl()
    */
   @Override
   public String getServiceUrl() {
      URI serviceUri = _locator.getServiceUri();
      // Unlike getHostId, a missing URI here throws a NullPointerException with a localized
      // message.
      if (serviceUri == null) {
         throw new NullPointerException(VimServicesUtil.getLocalizedString(
            "cm.invalidServiceUrl"));
      }
      return serviceUri.toString();
   }

   /**
    * @see com.vmware.vise.vim.cm.ComponentManagerService#searchSso()
    */
   @Override
   public ServiceInfo[] searchSso() throws ComponentManagerFault {

      // The holder is taken directly rather than through getLoggedInCM, so no login is attempted
      // first. The criteria are an empty folder id and parent id with the cs.identity service
      // type.
      final CMServiceHolder holder = getComponentManager(_locator, _retryCallback);

      SearchCriteria searchCriteria = new SearchCriteriaImpl();
      Folder f = new FolderImpl();
      f.setId("");
      f.setParentId("");
      searchCriteria.setFolder(f);
      searchCriteria.setServiceType(new ServiceTypeImpl("com.vmware.cis",
         "cs.identity"));

      return search(holder.getServiceManager(), searchCriteria, false);
   }

   /**
    * @see com.vmware.vise.vim.cm.ComponentManagerService#search(
    * com.vmware.vim.binding.cis.cm.SearchCriteria)
    */
   @Override
   public ServiceInfo[] search(SearchCriteria searchCriteria)
         throws ComponentManagerFault {

      return search(getServiceManager(), searchCriteria, true);
   }

   /**
    * Invokes {@link ServiceManager#retrieveService(String)}
    * @throws ComponentManagerFault
    */
   @Override
   public ServiceInfo getService(String serviceId)
         throws ComponentManagerFault {
      return getServiceManager().retrieveService(serviceId);
   }

   /**
    * @see com.vmware.vise.vim.cm.ComponentManagerService#getHostId()
    */
   @Override
   public String getHostId() {
      // This method returns null rather than throwing when the locator, its URI or the hostId
      // parameter is absent.
      if (_locator == null) {
         return null;
      }

      URI serviceUri = _locator.getServiceUri();
      if (serviceUri == null) {
         return null;
      }

      // Only the query parameters are examined, and the first one named hostId, ignoring case,
      // wins. For a query of "HostId=abc&hostId=def" the result is "abc".
      List<NameValuePair> params = URLEncodedUtils.parse(serviceUri, "UTF-8");
      for (NameValuePair param : params) {
         if (param.getName().equalsIgnoreCase("hostId")) {
            return param.getValue();
         }
      }

      return null;
   }


   /**
    * {@link ServiceManager#search(SearchCriteria)} is wrapped by this method
    * to account for tasks which take too long.
    * <p/>
    * Exceptions are processed by
    * {@link CmUtil#handleException(Exception, URI)}.
    * @param manager The ServiceManager
    * @param searchCriteria The search criteria
    * @param performCmLogin Unused
    * @return The search result
    * @throws ComponentManagerFault
    */
   private ServiceInfo[] search(final ServiceManager manager,
                                SearchCriteria searchCriteria,
                                boolean performCmLogin)
                                      throws ComponentManagerFault {

      if (_logger.isTraceEnabled()) {
         _logger.trace("Invoking serviceManager.search()"
                      + " on stub @" + Integer.toHexString(System.identityHashCode(manager))
                      + " for criteria: " + buildSearchCriteriaDesc(searchCriteria)
                      + '\n' + ExceptionUtil.getCurrentStackTrace());
      } else if (_logger.isDebugEnabled()) {
         _logger.debug("Invoking serviceManager.search()"
                     + " on stub @" + Integer.toHexString(System.identityHashCode(manager))
                     + " for criteria: " + buildSearchCriteriaDesc(searchCriteria));
      }
      ServiceInfo[] infoArr = null;
      long searchStartTime = System.nanoTime(), searchEndTime = 0L;
      Exception capturedException = null;
      try {
         infoArr = manager.search(searchCriteria);
         // The end time is recorded on both the success and the failure path, so the finally block
         // always measures the real duration of the call.
         searchEndTime = System.nanoTime();
      } catch (Exception e) {
         searchEndTime = System.nanoTime();
         capturedException = e;
         // If handleException returns instead of throwing, infoArr is still null and null is
         // returned.
         CmUtil.handleException(e, _locator.getServiceUri());
      } finally {
         long searchElapsedTime = searchEndTime - searchStartTime;
         // The threshold is 2 s. A search taking 2500 ms, for example, is logged as a warning. The
         // criteria are appended only when debug logging is on, and the stack trace only when
         // trace logging is on.
         if (searchElapsedTime > TASK_COMPLETION_THRESHOLD_NANOS) {
            final StringBuilder sb = new StringBuilder(1000);
            sb.append("CM search took too long: " + TimeUnit.NANOSECONDS.toMillis(searchElapsedTime) + " ms");
            if (capturedException != null) {
               sb.append(", and failed with ").append(capturedException);
            }
            if (_logger.isDebugEnabled()) {
               sb.append(". Search criteria: ").append(buildSearchCriteriaDesc(searchCriteria));
            }
            if (_logger.isTraceEnabled()) {
               sb.append('\n').append(ExceptionUtil.getCurrentStackTrace());
            }
            _logger.warn(sb.toString());
         } else if (_logger.isDebugEnabled()) {
            if (capturedException != null) {
               _logger.debug("serviceManager.search() is failed: " + capturedException);
            } else {
               _logger.debug("serviceManager.search() is complete");
            }
         }
      }
      return infoArr;
   }

   /**
    * A null criteria gives null. The criteria from searchSso would give, for example,
    * "serviceType=[productId=com.vmware.cis, typeId=cs.identity], folder=[id=, displayName=null,
    * parentId=], endPointType=[null], ...".
    */
   private static String buildSearchCriteriaDesc(final SearchCriteria searchCriteria) {
      if (searchCriteria == null) {
         return null;
      }

      final StringBuilder sb = new StringBuilder(200);

      sb.append("serviceType=[");
      final ServiceType serviceType = searchCriteria.getServiceType();
      if (serviceType != null) {
         sb.append("productId=").append(serviceType.getProductId()).append(", typeId=").append(serviceType.getTypeId());
      } else {
         sb.append("null");
      }
      sb.append("], folder=[");

      final Folder folder = searchCriteria.getFolder();
      if (folder != null) {
         sb
            .append("id=").append(folder.getId())
            .append(", displayName=").append(folder.getDisplayName())
            .append(", parentId=").append(folder.getParentId());
      } else {
         sb.append("null");
      }
      sb.append("], endPointType=[");

      final ServiceEndPointType endPointType = searchCriteria.getEndPointType();
      if (endPointType != null) {
         sb.append("protocol=").append(endPointType.getEndPointProtocol()).append(", typeId=").append(endPointType.getTypeId());
      } else {
         sb.append("null");
      }
      sb.append("]");
      sb.append(", selectionMethod=").append(searchCriteria.getSelectionMethod());
      // A null result field list is printed as "null".
      sb.append(", resultFieldList=").append(Arrays.toString(searchCriteria.getResultFieldList()));

      return sb.toString();
   }

   /**
    * Returns the ServiceManager of a logged-in CM.
    * Creates a new client if needed.
    *
    * @return the ServiceManager
    */
   private ServiceManager getServiceManager()
         throws ComponentManagerFault {

      return getLoggedInCM(false).getServiceManager();
   }

   /**
    * First checks if we are already logged in - if we are, we do not log in
    * again.
    * If a login is required, a login task is either run in the current thread
    * or, if one already exists, we wait for its completion here.
    *
    * @return CMServiceHolder
    */
   private CMServiceHolder getLoggedInCM(boolean isServiceChange)
         throws ComponentManagerFault {
      CMServiceHolder cmSvcHolder =
         getComponentManager(_locator, _retryCallback);

      // isServiceChange forces a new login even when the flag says logged in. The retry callback
      // passes true because the server has just rejected the session.
      if (!isServiceChange && cmSvcHolder.isLoggedIn()) {
         // Current holder is logged in - nothing to do
         return cmSvcHolder;
      } else {
         boolean assignedTaskToThisThread = false;
         Future<CMServiceHolder> task = null;
         long taskWaitStartTime;

         // Only the thread whose compareAndSet installs its task runs the login, and every other
         // caller waits on that same Future. The loop repeats only when the reference was cleared
         // between the get and the compareAndSet.
         for (;;) {
            task = _cmAuthTaskReference.get();
            if (task != null) {
               _logger.info("A CM auth task already exists. Will wait for its result.");
               taskWaitStartTime = System.nanoTime();
               break;
            }
            FutureTask<CMServiceHolder> futureTask = createCmLoginTask(cmSvcHolder);
            if (_cmAuthTaskReference.compareAndSet(null, futureTask)) {
               _logger.info("Will run a CM auth task in the current thread");
               task = futureTask;
               assignedTaskToThisThread = true;
               taskWaitStartTime = System.nanoTime();
               // The task runs synchronously in this thread, not on EXECUTOR, so get() below
               // returns at once for the owner. A login failure is captured by the FutureTask and
               // rethrown from get() as an ExecutionException.
               futureTask.run(); // Run it here
               // The reference is cleared only if it still holds this task. The next caller that
               // finds the holder logged out then starts a fresh login, including after a failed
               // one. A failed result reaches only the callers already waiting on it.
               _cmAuthTaskReference.compareAndSet(task, null);
               break;
            }
         }

         try {
            // The holder returned by the task is used from here on. It can be a different instance
            // from the one fetched above when another thread's task won the race.
            cmSvcHolder = task.get();
            _logger.info("CM auth completed");
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            CmUtil.handleException(e, cmSvcHolder.getCMUri());
         } catch (Exception e) {
            CmUtil.handleException(e, cmSvcHolder.getCMUri());
         } finally {
            final long taskWaitEndTime = System.nanoTime();
            final long taskWaitElapsedTime = taskWaitEndTime - taskWaitStartTime;
            // The wait is measured from when this thread began running or waiting for the task. A
            // wait over 2 s is logged along with whether this thread ran the task itself.
            if (taskWaitElapsedTime > TASK_COMPLETION_THRESHOLD_NANOS) {
               _logger.warn("CM login task took too long: " + TimeUnit.NANOSECONDS.toMillis(taskWaitElapsedTime) + " ms; "
                     + " ranTaskInThisThread=" + assignedTaskToThisThread + ", task=" + task);
            }
         }

         // Now when we are sure that task is complete, use result
         return cmSvcHolder;
      }
   }

   /**
    * Creates a callable which performs ComponentManager login
    */
   private FutureTask<CMServiceHolder> createCmLoginTask(CMServiceHolder cmSvcHolder) {
      final CMServiceHolder holderForCallable = cmSvcHolder;

      Callable<CMServiceHolder> cmAuthCallable = new Callable<CMServiceHolder>() {
         @Override
         public CMServiceHolder call() throws Exception {
            holderForCallable.login(_loginCallback);
            return holderForCallable;
         }
      };

      // Create a futureTask in which we will invoke the login task
      return new FutureTask<CMServiceHolder>(cmAuthCallable);
   }

   void cleanup() {
      // Take the current holder and set the field to null before cleanup
      // so we don't try to access it in getServiceManager when the
      // Client has been or is being shut down.
      try {
         CMServiceHolder cmSvcHolder = _cmServiceHolder;
         _cmServiceHolder = null;
         _logger.info("Cleaning up CM");
         cleanup(cmSvcHolder);
      } catch (Exception e) {
         // Do Nothing; we should guarantee we have complete cleanup
      }
   }

   private void cleanup(final CMServiceHolder cmSvcHolder) {
      if (cmSvcHolder == null) {
         return;
      }

      _logger.info("Cleaning up CMServiceHolder@"
                  + Integer.toHexString(System.identityHashCode(cmSvcHolder)) + " for CM@"
                  + Integer.toHexString(System.identityHashCode(this)));

      URI cmUri = cmSvcHolder.getCMUri();
      try {
         // Logout is skipped when the holder is not logged in.
         if (cmSvcHolder.isLoggedIn()) {
            try {
               cmSvcHolder.logout();
            } catch (RuntimeException e) {
               _logger.error("Failed to log out of CM", e);
            }
         }

         // This is reached even when logout threw, since that failure is caught above, so the
         // client is still shut down.
         Client client = cmSvcHolder.getClient();
         if (client != null) {
            client.shutdown();
            client = null;
         }
      } catch (Exception e) {
         _logger.error("Failed to shut down CM client", e);
      }
      _logger.info("Cleaned up CMServiceHolder " + cmUri);
   }

   private RequestRetryCallback createNotAuthenticatedInterceptor() {
      RequestRetryCallback retryInterceptor = new RequestRetryCallback() {
         @Override
         public boolean retry(Exception e, InvocationContext ic, int tryCount) {
            // With MAX_RETRY_COUNT at 2, once tryCount reaches 2 the request fails without another
            // attempt. This bounds the number of re-logins a single request can cause.
            if (tryCount >= MAX_RETRY_COUNT) {
               return false;
            }

            // if we get a security error we need to re-login
            if (e instanceof SecurityError) {
               try {
                  SecurityError securityError = (SecurityError) e;
                  // A SecurityError with no fault message, or whose first message key is the
                  // not-authenticated key, is treated as an expired session. Any other key ends
                  // retrying without a re-login.
                  if (securityError.getFaultMessage() == null || securityError.getFaultMessage().length == 0
                     || NOT_AUTHENTICATED_ERROR.equals(securityError.getFaultMessage()[0].getKey())) {
                     _logger.info("Must retry CM operation due to: " + e.getClass().getName());

                     final long reloginCallbackStartTime = System.nanoTime();

                     // getLoggedInCM(true) goes through the shared login task, so requests failing
                     // at the same moment share one holder login.
                     CMServiceHolder cmSvcHolder = getLoggedInCM(true);

                     final long reloginCallbackEndTime = System.nanoTime();
                     final long reloginCallbackElapsedTime = reloginCallbackEndTime - reloginCallbackStartTime;
                     // The 5 s threshold only logs a warning; the retry still goes ahead.
                     if (reloginCallbackElapsedTime > MAX_ACCEPTABLE_RETRY_TIME) {
                        _logger.warn("RetryCallback invocation was too slow: "
                              + TimeUnit.NANOSECONDS.toMillis(reloginCallbackElapsedTime) + " ms");
                     } else {
                        _logger.debug("Returning 'true'");
                     }

                     return true;
                  } else {
                     final StringBuilder sb = new StringBuilder(200);

                     sb.append("Retry won't be attempted for CM " + getServiceUrl() + ", ");
                     String securityErrorMessage = e.getMessage();
                     if (securityErrorMessage != null) {
                        sb.append("fault message for SecurityError thrown by CM is: ").append(securityErrorMessage);
                     } else {
                        sb.append("the actual error type is: ").append(e.getClass().getName());
                     }

                     _logger.info(sb.toString());
                     return false;
                  }
               } catch (Exception ex) {
                  _logger.error("Re-login attempt failed", ex);
                  return false;
               }
            } else {
               _logger.info("Retry won't be attempted for CM " + getServiceUrl() + " for error: " + e.getClass().getName() + " - "
                  + e.getMessage());
               return false;
            }
         }
      };
      return retryInterceptor;
   }

   /**
    * Instantiates a ComponentManager stub. If the CM URI matches the one in a
    * pre-existing CM service holder, the pre-existing holder is returned.
    * Otherwise, the pre-existing CM service holder (if any) is cleaned up and
    * a new holder is created and returned.
    *
    * @param locator
    *           The locator associated with the holder being created/retrieved.
    *           Only the URL is used for matching holders.
    * @param retryCallback
    *           The callback deciding whether failed requests are retried
    * @return The CM client stub
    * @throws ComponentManagerConnectionException
    *            If the client can not be created.
    */
   private CMServiceHolder getComponentManager(final ComponentManagerLocator locator,
                                               RequestRetryCallback retryCallback)
         throws ComponentManagerConnectionException {

      return getComponentManager(locator.getServiceUri(), locator.getKeyStore(),
            locator.getThumbprint(), retryCallback);
   }

   private CMServiceHolder getComponentManager(final URI serviceUri,
                                               final KeyStore keyStore,
                                               final String thumbprint,
                                               final RequestRetryCallback retryCallback)
         throws ComponentManagerConnectionException {

      // A locator without a service URI fails here with the not-configured message, before the
      // existing holder is touched.
      if (serviceUri == null) {
         throw new ComponentManagerConnectionException(VimServicesUtil.getLocalizedString(
               "cm.notConfigured"));
      }

      // This is the fast path without the lock. The volatile field holds either a fully built
      // holder or null, and a holder for an equal URI is reused. A changed URI in the locator
      // makes this call replace the holder.
      CMServiceHolder cmSvcHolder = _cmServiceHolder;

      if (cmSvcHolder != null && serviceUri.equals(cmSvcHolder.getCMUri())) {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Returning a pre-existing CMServiceHolder@"
                        + Integer.toHexString(System.identityHashCode(cmSvcHolder)) + " for URI " + serviceUri + " for CM@"
                        + Integer.toHexString(System.identityHashCode(this)));
         }
         return cmSvcHolder;
      }

      final long lockAcquisitionStartTime = System.nanoTime();
      synchronized (this) {
         final long lockAcquisitionEndTime = System.nanoTime();
         final long lockAcquisitionElapsedTime = lockAcquisitionEndTime - lockAcquisitionStartTime;
         // The threshold is 500 ms. Exceeding it only logs a warning, and the call still proceeds.
         if (lockAcquisitionElapsedTime > LOCK_ACQUISITION_THRESHOLD_NANOS) {
            _logger.warn("getComponentManager lock acquisition took too long: "
                  + TimeUnit.NANOSECONDS.toMillis(lockAcquisitionElapsedTime) + " ms");
         }

         /*
          * Check again for a valid service holder to get maximal reuse.
          */
         cmSvcHolder = _cmServiceHolder;
         if (cmSvcHolder != null && serviceUri.equals(cmSvcHolder.getCMUri())) {
            _logger.debug("Returning a pre-existing CMServiceHolder (sync)");
            return cmSvcHolder;
         }

         // Reset to null before cleaning up, so we don't try to re-use partially
         // cleaned-up stuff in getServiceManager when the Client has been or is being
         // shut down.
         // Then create a new holder and use it.
         _cmServiceHolder = null;
         cleanup(cmSvcHolder);
         cmSvcHolder = null;
         _logger.info("Creating a CMServiceHolder for URI " + serviceUri);

         Client client = null;
         ComponentManager componentManager = null;
         ServiceManager serviceManager = null;

         // If anything below throws, the field stays null, so the next call tries to build a
         // holder again.
         try {
            // This is the moRef on which soap calls are invoked
            ManagedObjectReference cmMoRef = createCMMoRef(
                  ComponentManager.class,
                  ComponentManager.class.getSimpleName());

            client = createClient(serviceUri, keyStore, thumbprint, retryCallback);
            _logger.debug("Created a VMOMI Client");

            componentManager = VmomiClientHelper.createStub(
                  client,
                  ComponentManager.class,
                  cmMoRef,
                  ComponentManagerServiceImpl.class.getClassLoader());

            ServiceInstanceContent content = componentManager.retrieveServiceInstanceContent();
            _logger.debug("Done with cm.retrieveServiceInstanceContent()");

            ManagedObjectReference serviceManagerMoRef = content.getServiceManager();
            serviceManager =
               VmomiClientHelper.createStub(
                     client,
                     ServiceManager.class,
                     serviceManagerMoRef,
                     ComponentManagerServiceImpl.class.getClassLoader());

            cmSvcHolder = new CMServiceHolder(
                  serviceUri,
                  client,
                  componentManager,
                  serviceManager);

            // The holder is published only after both stubs exist and the service instance content
            // call has succeeded. Readers on the fast path therefore never see a half-built
            // holder.
            _cmServiceHolder = cmSvcHolder;

            _logger.info("Created a " + cmSvcHolder.getClass().getSimpleName()
                  + "@" + Integer.toHexString(System.identityHashCode(cmSvcHolder))
                  + " for CM@" + Integer.toHexString(System.identityHashCode(this)));

            return cmSvcHolder;
         } catch (Exception e) {
            Throwable cause = e;
            // SslException and InternalException are unwrapped so that their cause decides the
            // message. UnmarshallException maps to the VMODL mismatch text,
            // CertificateValidationException to the SSL text, and anything else to the generic
            // connection text.
            if ((e instanceof SslException) || (e instanceof InternalException)) {
               cause = e.getCause();
            }
            _logger.error("Error when creating component manager service: " + serviceUri, cause);
            if (client != null) {
               try {
                  client.shutdown();
               } catch (RuntimeException shutdownEx) {
                  _logger.error("Failed to shut down CM client", shutdownEx);
               }
            }
            String exceptionMessage = String.format(ComponentManagerConnectionException.CONNECTION_ERROR, serviceUri);
            if (cause instanceof UnmarshallException) {
               exceptionMessage = String.format(ComponentManagerConnectionException.VMODL_MISMATCH_ERROR, serviceUri);
            } else if (cause instanceof CertificateValidationException) {
               exceptionMessage = String.format(ComponentManagerConnectionException.SSL_ERROR, serviceUri);
            }
            throw new ComponentManagerConnectionException(exceptionMessage, cause);
         }
      } // synchronized
   }

   // Create the vmomi client that communicates with CM
   private Client createClient(final URI serviceUri,
                               final KeyStore keyStore,
                               final String thumbprint,
                               final RequestRetryCallback requestRetryCallback) {

      final String uriString = serviceUri.toString();
      final HttpConfiguration httpConfig = _httpConfigProvider.getHttpConfig(uriString, keyStore, thumbprint);

      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      // EXECUTOR is static, so the clients created by every instance of this class share one pool.
      config.setExecutor(EXECUTOR);
      config.setHttpConfiguration(httpConfig);
      if (requestRetryCallback != null) {
         config.setRequestRetryCallback(requestRetryCallback);
      }
      Client client;
      if (Config.CM_USE_OP_ID_AWARE_CLIENT) {
         client = OpIdAwareClientFactory.createClient(
               serviceUri,
               CM_VMODL_VERSION,
               _vmodlContext,
               config);
      } else {
         client = Client.Factory.createClient(
               serviceUri,
               CM_VMODL_VERSION,
               _vmodlContext,
               config);
      }
      // The client handed back is the wrapper, which also holds _httpConfigProvider.
      client = new ClientWithSharedHttpConfig(client, _httpConfigProvider);
      return client;
   }

   /**
    * Creates a vmodl mo reference
    */
   private ManagedObjectReference createCMMoRef(Class<?> vmodlType, String value) {
      // The reference's type is the WSDL name of the given class in _vmodlContext. Its value is
      // the string passed in, here "ComponentManager".
      VmodlType moType = _vmodlContext.getVmodlTypeMap().getVmodlType(vmodlType);
      return new ManagedObjectReference(moType.getWsdlName(), value);
   }

}
