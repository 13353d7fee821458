package com.vmware.vise.vim.cm;

import com.vmware.cis.services.common.sso.SsoOverRestHelper;
import com.vmware.cis.services.common.sso.SsoOverRestRequest;
import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceEndPointData;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointDataImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceInfoImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vim.binding.vmodl.KeyAnyValue;
import com.vmware.vim.sso.http.Request;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.FileUtil;
import com.vmware.vise.util.ObjectUtil;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.ValidationUtil;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.common.Environment;
import com.vmware.vise.util.concurrent.BlockingUtil;
import com.vmware.vise.util.concurrent.QueuingCachedThreadPool;
import com.vmware.vise.util.concurrent.ThreadPoolFactory;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.io.StreamUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.net.ssl.SSLConfigurationProviderBuilder;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.i18n.CatalogManager;
import com.vmware.vise.vim.commons.i18n.CatalogManagerAcceptingLocales;
import com.vmware.vise.vim.commons.i18n.CatalogRetriever;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.internal.Config;
import com.vmware.vise.vim.security.sso.SsoSolutionUser;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * {@link CatalogManager} implementation using Component Manager (CM) API.
 */
public class CmCatalogManager implements UserSessionListener, CatalogManager, CatalogRetriever,
        CatalogManagerAcceptingLocales {

   private static final String FILE_FORMAT =
      ".zip";

   private static final String FILE_SEPARATOR =
      Environment.fileSeparator();

   /**
    * The path ends with a separator so a provider name can be appended directly.
    */
   private static final String CATALOG_FOLDER =
      Environment.clientAppDataFolder() + FILE_SEPARATOR + "cmCatalog" + FILE_SEPARATOR;

   private static final Log _logger =
      LogFactory.getLog(CmCatalogManager.class);

   /**
    * Service end point type used for java resource bundles.
    */
   private static final String RESOURCE_BUNDLE_ENDPOINT_TYPE =
      "com.vmware.cis.common.resourcebundle";

   /**
    * Service end point data key used for base name in {@link #RESOURCE_BUNDLE_ENDPOINT_TYPE}.
    */
   private static final String RESOURCE_BUNDLE_BASENAME =
      "com.vmware.cis.common.resourcebundle.basename";

   /**
    * Delimiter that separates multiple base names.
    */
   private static final String RESOURCE_BUNDLE_BASENAME_DELIMITER = ":";

   /**
    * Service end point data key used for the version number of the resource
    * bundle.
    */
   private static final String RESOURCE_BUNDLE_VERSION =
      "com.vmware.cis.common.resourcebundle.version";

   /**
    * Default locale to be used when client locale is not available.
    */
   private static final Locale DEFAULT_LOCALE =
      Locale.US;

   private static final int HEADER_CHUNK_SIZE =
      1024;

   private static final KeyAnyValue[] EMPTY_KEY_ANY_VALUE_ARRAY =
      new KeyAnyValue[0];

   /**
    * This is a single element, so index 0 exists when no parameters are passed.
    */
   private static final KeyAnyValue[][] EMPTY_KEY_ANY_VALUE_ARRAYS = {
      EMPTY_KEY_ANY_VALUE_ARRAY,
   };

   private final ComponentManagerService _cmService;

   private final SsoSolutionUser _ngcSolutionUser;

   private final KeystoreService _ksService;

   private final SSLConfigurationProvider _sslConfigurationProvider;

   private final Set<String> _missingLocalizationKeys =
      Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

   /**
    * The pool is static and shared by every instance. Init tasks, downloads and property loads all
    * run on it.
    */
   private static final ExecutorService EXECUTOR =
      ThreadPoolFactory.newQueingCachedThreadPool(
         100,
         new WorkerThreadFactory("cm-catalog-manager-pool"),
         5, TimeUnit.MINUTES,
         1, TimeUnit.MINUTES,
         QueuingCachedThreadPool.TaskExpirationPolicy.CALLER_RUNS);

   private final LocalizedMessageDictionary _propertyDictionary;

   /**
    * This lock guards the check-and-replace of tasks in _serviceProviderTaskById. _syncLock
    * serializes sync calls.
    */
   private final Object _lock =
      new Object();

   private final Lock _syncLock =
      new ReentrantLock();

   private final CopyOnWriteArraySet<Locale> _locales =
      new CopyOnWriteArraySet<Locale>();

   /**
    * Tasks are keyed by productId.typeId, and at most one task is current per provider.
    */
   private final ConcurrentMap<String, CatalogTask> _serviceProviderTaskById =
      new ConcurrentHashMap<String, CatalogTask>();

   @Deprecated
   public CmCatalogManager(
      ComponentManagerService cmService,
      SsoSolutionUser ngcSolutionUser,
      LocalizedMessageDictionary propertyDictionary,
      KeystoreService ksService) {
      this(cmService, ngcSolutionUser, propertyDictionary, ksService,
         createLegacySSLConfigurationProvider());
   }

   public CmCatalogManager(
      ComponentManagerService cmService,
      SsoSolutionUser ngcSolutionUser,
      LocalizedMessageDictionary propertyDictionary,
      KeystoreService ksService,
      SSLConfigurationProvider sslConfigurationProvider) {
      ValidationUtil.paramsNotNull(cmService, ngcSolutionUser, propertyDictionary,
         sslConfigurationProvider);
      this._cmService = cmService;
      this._ngcSolutionUser = ngcSolutionUser;
      this._propertyDictionary = propertyDictionary;
      this._ksService = ksService;
      this._sslConfigurationProvider = sslConfigurationProvider;
      // The set always starts with US and the JVM default locale. The set ignores the second add
      // when the two are equal.
      this._locales.add(DEFAULT_LOCALE);
      this._locales.add(Locale.getDefault());
   }

   @Deprecated
   public CmCatalogManager(ComponentManagerService cmService,
      SsoSolutionUser ngcSolutionUser, KeystoreService ksService) {
      this(cmService, ngcSolutionUser, new LocalizedMessageDictionary(
         "Locale", DEFAULT_LOCALE),
         ksService, createLegacySSLConfigurationProvider());
   }

   public CmCatalogManager(
      ComponentManagerService cmService,
      SsoSolutionUser ngcSolutionUser,
      KeystoreService ksService,
      SSLConfigurationProvider sslConfigurationProvider) {
      this(cmService, ngcSolutionUser, new LocalizedMessageDictionary(
         "Locale", DEFAULT_LOCALE),
         ksService, sslConfigurationProvider);
   }

   private static SSLConfigurationProvider createLegacySSLConfigurationProvider() {
      return new SSLConfigurationProviderBuilder().build();
   }

   public void init() {
      LocalizationUtil.setCatalogManager(this);
      // A null locale marks the startup load, which uses the longer retry budget and loads only
      // the locales already known.
      doInitCatalogInfo(null, true);
   }

   @Override
   public void sessionStarted(HttpSessionEvent se, Locale locale) throws Exception {
      // The locale is stored under "Locale" in the session, where getValidLocale and the default
      // dictionary look for it.
      SessionUtil.setData("Locale", locale);
      String sessionId = se.getSession().getId();
      _logger.debug("CmCatalogManager init start " + sessionId);
      doInitCatalogInfo(locale, false);
   }

   private Future<SyncWorkItems> doInitCatalogInfo(Locale retrievalLocale,
      Boolean isInitialRetrieval) {
      Callable<SyncWorkItems> initTask =
         getInitTask(retrievalLocale, isInitialRetrieval);
      return EXECUTOR.submit(initTask);
   }

   @Override
   public void sessionEnded(HttpSessionEvent se) throws Exception {
      String sessionId = se.getSession().getId();
      // Ending a session only logs. Catalog tasks started for it keep running.
      _logger.debug("CmCatalogManager init complete " + sessionId);
   }

   public String getLocalizedMessage(String key, KeyAnyValue[] parameters) {
      return getLocalizedMessage(key, parameters, 0);
   }

   public String getLocalizedMessage(String key, KeyAnyValue[] parameters, Locale locale) {
      return getLocalizedMessage(key, parameters, 0, locale);
   }

   public String getLocalizedMessage(String key, KeyAnyValue[] parameters,
      int timeout) {
      return getLocalizedMessage(key, parameters, timeout, null);
   }

   public String getLocalizedMessage(String key, KeyAnyValue[] parameters,
      int timeout, Locale locale) {
      if (key == null) {
         return null;
      }

      // With no parameters, the one-element array holding an empty array keeps parameters[0] valid
      // for the single key.
      return (getLocalizedMessage(
         new String[] { key },
         parameters == null ? EMPTY_KEY_ANY_VALUE_ARRAYS
            : new KeyAnyValue[][] { parameters }, timeout, locale)).get(key);
   }

   public Map<String, String> getLocalizedMessage(
      String[] keys, KeyAnyValue[][] parameters) {
      return getLocalizedMessage(keys, parameters, 0);
   }

   public Map<String, String> getLocalizedMessage(
      String[] keys, KeyAnyValue[][] parameters, Locale locale) {
      return getLocalizedMessage(keys, parameters, 0, locale);
   }

   public Map<String, String> getLocalizedMessage(
      String[] keys, KeyAnyValue[][] parameters, int timeout) {
      return getLocalizedMessage(keys, parameters, timeout, null);
   }

   public Map<String, String> getLocalizedMessage(
      String[] keys, KeyAnyValue[][] parameters, int timeout, Locale locale) {
      Map<String, String> localizedMessages =
         getLocalizedMessageInternal(keys, parameters, locale);
      // A timeout of 0 means a plain lookup. Missing keys come back mapped to themselves and no
      // sync is attempted.
      if (timeout == 0) {
         return localizedMessages;
      }

      // Identify keys that are not localized by detecting that the returned
      // map includes the key as value (i.e., they are equal by reference)
      Map<String, KeyAnyValue[]> unlocalizedKeys =
         getUnlocalizedKeys(localizedMessages, keys, parameters);
      if (unlocalizedKeys.isEmpty()) {
         // All keys have been localized
         return localizedMessages;
      }

      // try 1 more time
      localizedMessages.putAll(
         getMissingLocalizedMessage(unlocalizedKeys, timeout, locale));
      return localizedMessages;
   }

   /**
    * Given a series of localization keys and values, returns a map of
    * localized messages
    *
    * @param keys
    * @param parameters
    * @return a map of localization keys and corresponding localized
    *         messages.
    */
   private Map<String, String> getLocalizedMessageInternal(
      String[] keys, KeyAnyValue[][] parameters, Locale locale) {
      return _propertyDictionary.getLocalizedMessages(keys, parameters, locale);
   }

   /**
    * Checks the localized messages map for unlocalized keys, where a key
    * points to itself. Those keys are added to a map that are finally returned
    * by the method.
    * <p>
    * TODO The method for determining unlocalized keys is fragile in the sense
    * of relying on the fact that both maps hold the same references for the
    * unlocalized keys. Consider refactoring to a public API to identify
    * unlocalized keys with LocalizedMessageDictionary.
    *
    * @param localizedMessages Map of localized messages
    * @param keys Keys to be localized
    * @param parameters Localization parameters
    * @return a map of unlocalized keys and their corresponding parameters.
    */
   private static Map<String, KeyAnyValue[]> getUnlocalizedKeys(
      Map<String, String> localizedMessages,
      String[] keys, KeyAnyValue[][] parameters) {
      Map<String, KeyAnyValue[]> unlocalizedKeys =
         new HashMap<String, KeyAnyValue[]>();
      for (int i = 0; i < keys.length; i++) {
         String key = keys[i];
         if (key == localizedMessages.get(key)) {
            // With no parameters at all, each missing key is retried with an empty parameter
            // array.
            unlocalizedKeys.put(key,
               parameters == null ? EMPTY_KEY_ANY_VALUE_ARRAY : parameters[i]);
         }
      }
      return unlocalizedKeys;
   }

   private Map<String, String> getMissingLocalizedMessage(
      Map<String, KeyAnyValue[]> unlocalizedKeys,
      int timeout, Locale locale) {

      Map<String, String> missingKeyValueMap =
         new HashMap<String, String>(unlocalizedKeys.size());

      List<String> missingLocalizedKeys =
         new ArrayList<String>(unlocalizedKeys.size());
      for (String key : unlocalizedKeys.keySet()) {
         // Keys that stayed missing after an earlier sync do not trigger another one. The set only
         // grows, so such a key never causes a sync again.
         if (!_missingLocalizationKeys.contains(key)) {
            missingLocalizedKeys.add(key);
         }
      }

      if (missingLocalizedKeys.isEmpty()) {
         return missingKeyValueMap;
      }

      _logger.warn(String.format(
         "Catalog sync will be triggered due to missing keys = %s",
         ObjectUtil.prettyPrint(missingLocalizedKeys)));

      // A negative timeout selects the configured sync timeout. Zero never gets here, because
      // getLocalizedMessage returns before any retry when timeout is 0.
      sync(timeout < 0 ? Config.CM_CATALOG_MANAGER_SYNC_TIMEOUT : timeout);

      // The lookup after the sync covers every unlocalized key, including those already recorded
      // as missing, so the result still has an entry for each of them.
      Pair<String[], KeyAnyValue[][]> requestPair =
         toKeyAndEntryArrays(unlocalizedKeys);
      String[] missingLocalizedKeyArray = requestPair.first;
      KeyAnyValue[][] missingLocalizedContextArray = requestPair.second;

      missingKeyValueMap =
         getLocalizedMessageInternal(missingLocalizedKeyArray,
            missingLocalizedContextArray, locale);

      Map<String, KeyAnyValue[]> stillMissingKeys =
         getUnlocalizedKeys(missingKeyValueMap, missingLocalizedKeyArray,
            missingLocalizedContextArray);
      if (!stillMissingKeys.isEmpty()) {
         _logger.warn(String.format("After catalog sync, still missing key = %s",
            ObjectUtil.prettyPrint(stillMissingKeys.keySet())));
         // These keys are remembered so later lookups that lack only them return at once instead
         // of syncing.
         _missingLocalizationKeys.addAll(stillMissingKeys.keySet());
      }

      return missingKeyValueMap;
   }

   /**
    * Converts a map of localization keys and respective values to key and value
    * arrays
    * <p>
    * TODO Prefer to have getUnlocalizedKeys returning 2 arrays of keys and
    * values instead of map, along with the getLocalizedMessageInternal
    * accepting 2D and 1D array of values on parameters, or make a separate
    * method getMissingLocalizedMessageInternal which does the same. Consequent
    * use of list will be better than conversion from map to arrays for value.
    *
    * @param map
    * @return an array of keys and a 2D array of values from a Map.
    */
   private static Pair<String[], KeyAnyValue[][]> toKeyAndEntryArrays(
      Map<String, KeyAnyValue[]> map) {
      String[] keyArray = new String[map.size()];
      KeyAnyValue[][] valuesArray = new KeyAnyValue[map.size()][];
      int index = 0;
      for (Map.Entry<String, KeyAnyValue[]> current : map.entrySet()) {
         keyArray[index] = current.getKey();
         valuesArray[index++] = current.getValue();
      }

      return new Pair<String[], KeyAnyValue[][]>(keyArray, valuesArray);
   }

   private void sync(long timeout) {
      // Only one sync runs at a time. A caller that loses tryLock starts no sync of its own. It
      // blocks on lock() until the running sync ends, then unlocks at once and re-reads the
      // dictionary with whatever that sync loaded.
      if (_syncLock.tryLock()) {
         try {
            _logger.info("Catalog sync operation, starting...");
            syncCatalogs(getValidLocale(), timeout);
            _logger.info("Catalog sync operation, completed.");
         } catch (InterruptedException | ExecutionException | TimeoutException e) {
            _logger.warn(String.format(
               "Catalog sync operation cannot be completed within the specified timeout of %d ms, error = %s",
               timeout, e.getMessage()));
         } finally {
            _syncLock.unlock();
         }
      } else {
         _logger.info("Catalog sync operation, in progress, waiting for results...");
         _syncLock.lock();
         _syncLock.unlock();
         _logger.info("Catalog sync operation, in progress no more.");
      }
   }

   /**
    * Executes catalog sync for the given locale and waits for its completion.
    * <p>
    * Timeout is being checked for timely responses from future.get API.
    *
    * @param locale
    * @param timeout
    * @throws InterruptedException
    * @throws ExecutionException
    * @throws TimeoutException
    */
   private void syncCatalogs(Locale locale, long timeout)
      throws InterruptedException, ExecutionException, TimeoutException {

      long startTimeMillis = System.currentTimeMillis();

      // Call for initialization of service info and resource bundles and add
      // to localization dictionary
      waitTasks(
         doInitCatalogInfo(locale, false).get(timeout,
            TimeUnit.MILLISECONDS),
         checkTimeout(startTimeMillis, timeout));

      /*
       * TODO Prefer that no other task runs when sync is being done. Cases:
       * 1. Task1 sync, task2 detectServiceProviders 2. Task1 detectService
       * Providers, then completes, then task2 begins processResourceBundles 3.
       * Task1's processResourceBundles begins, then comes task2's
       * detectServiceProviders, then begins task2's processResourceBundles
       * Problems 1 and 3 can be resolved by relying on synchronization and a
       * Future (or by using a RW lock); Problem 2 cannot be without suspending
       * execution of task2's processResourceBundles to force completion of the
       * task1's
       */
   }

   private static
       long
       checkTimeout(long startTimeMillis,
          long timeout) throws TimeoutException {
      // This converts an overall budget into time left. With timeout 5000 ms and 1200 ms already
      // passed it returns 3800. With 5200 ms passed it throws TimeoutException instead of
      // returning a negative value.
      long timePassed = System.currentTimeMillis() - startTimeMillis;
      if (timePassed > timeout) {
         throw new TimeoutException(String.format(
            "checkTimeout: Timeout value = %d, but time passed = %d",
            timeout, timePassed));
      }

      return timeout - timePassed;
   }

   /**
    * Waits for completion of tasks within a time boundary.
    *
    * @param tasks
    * @param timeout
    * @throws TimeoutException
    * @throws InterruptedException
    * @throws ExecutionException
    */
   private static
       <V>
       void
       waitTasks(List<Future<?>> tasks, long timeout)
          throws TimeoutException, InterruptedException, ExecutionException {

      // TODO Need support for handling exceptions on a task, currently they
      // are
      // unseen. This is applicable for the case when switching workflow from
      // asynchronous to synchronous callers wait. Otherwise, errors are noticed
      // only in logs.

      long startTimeMillis = System.currentTimeMillis();
      long remainingTimeout = timeout;
      for (Future<?> task : tasks) {
         // TODO Concerns around if this method waits for long time, since each
         // task takes up to 5 minutes on a pool of up to 100 tasks. This can be
         // resolved by providing a common wait point shared by all tasks, via
         // a CountdownLatch counting down on each task completetion.
         // This is relevant to future work.
         task.get(remainingTimeout, TimeUnit.MILLISECONDS);
         // Update the remaining timeout after each blocking call
         remainingTimeout = checkTimeout(startTimeMillis, timeout);
      }
   }

   /**
    * Determine locale from client session, else return the default locale for
    * localization.
    *
    * @return locale from client request session attribute
    */
   private static Locale getValidLocale() {
      // This reads the value stored by sessionStarted. Outside a session, or before one stores a
      // locale, US is used.
      Locale validLocale = (Locale) SessionUtil.getData("Locale");
      if (validLocale == null) {
         validLocale = Locale.US;
      }
      return validLocale;
   }

   public boolean addResourceBundle(Locale defaultLocale,
      ResourceBundle[] bundles) {

      // Not locking as no concurrent runs of this API is expected.
      // TODO Concern if the assumption is contradicted, one may use the lock
      // variable and wait for the sync to complete. This is not perfect, as
      // once the thread gets lock, subsequent call to this API will still
      // execute, eventually if that entry was added already, code to provide
      // 'add once logic' will prevent re-processing of those entries already
      // present.
      Map<String, List<ServiceInfo>> serviceProviders =
         new HashMap<String, List<ServiceInfo>>();
      try {
         for (ResourceBundle resourceBundle : ArrayUtil.toSafe(bundles,
            ResourceBundle.class)) {
            // Skip the URL if it is already being processed
            if (isTaskAlreadyExisting(resourceBundle.resBundleUrl)) {
               _logger.debug(String.format(
                  "Bundle %s is being skipped, as it already was subject to processing",
                  resourceBundle.resBundleUrl.toString()));
            } else {
               ServiceInfoImpl serviceInfo = new ServiceInfoImpl();
               ServiceTypeImpl serviceType = new ServiceTypeImpl();
               serviceType.setProductId(resourceBundle.productId);
               serviceType.setTypeId(resourceBundle.serviceId);
               serviceInfo.setServiceType(serviceType);
               serviceInfo.setServiceVersion(resourceBundle.serviceVersion);

               ServiceEndPointType endPointType = new ServiceEndPointTypeImpl();
               endPointType.setTypeId(RESOURCE_BUNDLE_ENDPOINT_TYPE);

               ServiceEndPointImpl ep = new ServiceEndPointImpl();
               ep.setEndPointType(endPointType);
               ep.setUrl(resourceBundle.resBundleUrl);
               ServiceEndPointDataImpl epDataVal = new ServiceEndPointDataImpl();
               epDataVal.setKey(RESOURCE_BUNDLE_BASENAME);
               epDataVal.setValue(resourceBundle.resBundleBaseName);
               if (resourceBundle.bundleVersion != null) {
                  ServiceEndPointDataImpl epDataVersion = new ServiceEndPointDataImpl();
                  epDataVersion.setKey(RESOURCE_BUNDLE_VERSION);
                  epDataVersion.setValue(resourceBundle.bundleVersion);
                  ep.setEndPointData(new ServiceEndPointData[] { epDataVal,
                     epDataVersion });
               } else {
                  ep.setEndPointData(new ServiceEndPointData[] { epDataVal });
               }
               serviceInfo.setServiceEndPoints(new ServiceEndPoint[] { ep });

               // The provider key is productId + "." + typeId, for example "x" and "y" give "x.y".
               // It must match the key built in detectServiceProviders so both paths find the same
               // task.
               String serviceProvider =
                  serviceInfo.getServiceType().getProductId() + "."
                     + serviceInfo.getServiceType().getTypeId();
               List<ServiceInfo> serviceInfoList = new ArrayList<ServiceInfo>(1);
               serviceInfoList.add(serviceInfo);
               // When two bundles in one call share a provider key, the later one replaces the
               // earlier one.
               serviceProviders.put(serviceProvider, serviceInfoList);
            }
         }
         // These bundles get a retry timeout of 0, so each download is tried once. Without a
         // default locale, US is used.
         processResourceBundles(
            defaultLocale != null ? defaultLocale : Locale.US, serviceProviders,
            0);
         return true;
      } catch (InterruptedException e) {
         _logger.error("Cannot process resource bundles", e);
         return false;
      }
   }

   private Map<String, List<ServiceInfo>> detectServiceProviders(long timeout) {
      Map<String, List<ServiceInfo>> serviceProviders = new HashMap<String, List<ServiceInfo>>();

      for (ServiceInfo serviceInfo : retryUntil(
         "detectServiceProviders: getServiceInfo",
         new Callable<ServiceInfo[]>() {

            @Override
            public ServiceInfo[] call() throws ComponentManagerFault {
               return getServiceInfo(_cmService);
            }

         }, EMPTY_SERVICE_INFOS, timeout)) {
         String serviceProvider =
            serviceInfo.getServiceType().getProductId() + "."
               + serviceInfo.getServiceType().getTypeId();
         // Several service infos can share a provider key. They are grouped so the best one can be
         // chosen and the others kept as alternative URLs.
         List<ServiceInfo> serviceInfos = serviceProviders.get(serviceProvider);
         if (serviceInfos == null) {
            serviceInfos = new ArrayList<ServiceInfo>();
            serviceProviders.put(serviceProvider, serviceInfos);
         }
         serviceInfos.add(serviceInfo);
      }
      return serviceProviders;
   }

   private static int extractResourceBundleVersion(ServiceInfo serviceInfo) {
      if (serviceInfo == null) {
         return -1;
      }
      return extractResourceBundleVersion(getResourceBundleEndpoint(serviceInfo));
   }

   private static int extractResourceBundleVersion(
      ServiceEndPoint serviceEndPoint) {
      // -1 means no usable version. Examples: "3" gives 3, while a missing key, an empty value or
      // "3a" give -1. Only the first entry with the version key is read.
      int bundleVersion = -1;
      if (serviceEndPoint == null) {
         return bundleVersion;
      }
      for (ServiceEndPointData epData : serviceEndPoint.getEndPointData()) {
         if (epData == null) {
            continue;
         }
         if (RESOURCE_BUNDLE_VERSION.equals(epData.getKey())) {
            String strVal = epData.getValue();
            if (strVal != null && !strVal.isEmpty()) {
               Integer intVal = null;
               try {
                  intVal = Integer.valueOf(strVal);
               } catch (NumberFormatException e) {
                  _logger.warn("Invalid value for property "
                     + RESOURCE_BUNDLE_VERSION + " in service "
                     + serviceEndPoint.getUrl()
                     + ". As a result the value is now set to -1.");
                  bundleVersion = -1;
                  break;
               }
               bundleVersion = intVal;
               break;
            }
         }
      }

      return bundleVersion;
   }

   /**
    * @param retrievalLocale Requested locale, when not null signals to
    *           process that locale.
    * @param isInitialRetrieval When {@code true}, the retrieval comes in
    *           during
    *           server initialization - not during a session start so it
    *           cannot depend
    *           on thread-local state, nor expect to be terminated early when
    *           session
    *           shuts down. Also requests are more persistent in doing
    *           downloads.
    * @return task that takes care of catalog initialization
    */
   private Callable<SyncWorkItems> getInitTask(
      final Locale retrievalLocale, final Boolean isInitialRetrieval) {

      // Capture threadContext (i.e. current request) so we can reconstitute
      // it inside the loading thread
      final SessionUtil.ThreadContext threadContext = SessionUtil.getThreadContext();

      return new Callable<SyncWorkItems>() {

         @Override
         public SyncWorkItems call() {

            SyncWorkItems workItems = new SyncWorkItems();

            try {
               // Set thread context for cookies to be found
               SessionUtil.setThreadContext(threadContext);
               long startTimeMillis = System.currentTimeMillis();
               // When asynchronously getting data during startup, let us use
               // a longer
               // grace period than the default.
               long retryTimeout = isInitialRetrieval
                  ? Config.CM_CATALOG_MANAGER_BUNDLE_DOWNLOAD_RETRY_TIMEOUT : 0;
               Map<String, List<ServiceInfo>> serviceProviders =
                  detectServiceProviders(retryTimeout);

               long detectSPTimeMillis =
                  System.currentTimeMillis() - startTimeMillis;
               _logger.info(
                  "detectServiceProviders took (ms):" + detectSPTimeMillis);

               // A locale already in _locales causes no work unless some provider is new, failed
               // before, or now offers a better service info. These are the same three tests that
               // processResourceBundles repeats under _lock.
               if (retrievalLocale != null
                  && _locales.contains(retrievalLocale)) {
                  // locale is not new and we've already seen that locale
                  // ...do nothing except for the case described below.
                  boolean needsNewLocale = false;
                  for (Map.Entry<String, List<ServiceInfo>> serviceProvidersEntry : serviceProviders.entrySet()) {
                     CatalogTask existingTask =
                        _serviceProviderTaskById.get(serviceProvidersEntry.getKey());
                     if (existingTask == null) {
                        // This is a newly found service provider in the context
                        // of a new locale
                        needsNewLocale = true;
                        break;
                     } else if (existingTask.isDone()
                        && getServiceProviderInfo(existingTask) == null) {
                        // This is a service provider that failed to initialize
                        needsNewLocale = true;
                        break;
                     } else if (hasBetterServiceInfoCandidate(
                        serviceProvidersEntry.getValue(), existingTask)) {
                        // We've found some new service with a higher version
                        // number than the one that actively runs
                        needsNewLocale = true;
                        break;
                     }
                  }
                  if (!needsNewLocale) {
                     _logger.info("No new locales or service infos to download.");
                     return workItems;
                  }
               }
               // Either new locale, or new service or null locale. Need to
               // check for each provider if a
               // newer service or provider is available, compared to the
               // one that runs

               long processResourceBundlesStart =
                  System.currentTimeMillis();
               workItems =
                  processResourceBundles(retrievalLocale, serviceProviders,
                     retryTimeout);
               long processResourceBundlesMillis =
                  System.currentTimeMillis() - processResourceBundlesStart;
               _logger.info("processResourceBundles took (ms):"
                  + processResourceBundlesMillis);

            } catch (InterruptedException ex) {
               // The interrupt flag is restored. The work items gathered before the interruption
               // are still returned.
               Thread.currentThread().interrupt();
            } finally {
               // Clear thread context
               SessionUtil.setThreadContext(null);
            }

            return workItems;
         }
      };
   }

   private SyncWorkItems
       processResourceBundles(
          Locale locale, Map<String, List<ServiceInfo>> serviceProviders,
          long retryTimeout) throws InterruptedException {
      // Existing running tasks.
      Map<String, CatalogTask> existingTasks =
         new HashMap<String, CatalogTask>();
      // Newly created tasks
      Map<String, CatalogTask> newTasks =
         new HashMap<String, CatalogTask>();
      Set<Locale> locales = new HashSet<Locale>();
      boolean newLocale = false;

      SyncWorkItems workItems = new SyncWorkItems();
      HttpClientManager httpClientMgr = new HttpClientManager();

      // synchronized update of tasks
      synchronized (_lock) {
         for (Map.Entry<String, List<ServiceInfo>> serviceProvidersEntry : serviceProviders.entrySet()) {
            String serviceProvider = serviceProvidersEntry.getKey();

            // service providers to be initialized now.
            boolean isNewServiceToBeInitialized = false;

            // The decision is made again inside _lock because another init task may have replaced
            // the task for this provider since the check in getInitTask.
            if (null == _serviceProviderTaskById.get(serviceProvider)) {
               // there is no task initialized for this service provider,
               // So, initialize it.
               // No task for that service provider
               isNewServiceToBeInitialized = true;
            } else if (_serviceProviderTaskById.get(serviceProvider).isDone()
               && getServiceProviderInfo(
                  _serviceProviderTaskById.get(serviceProvider)) == null) {
               // Already existing service provider failed to initialize
               isNewServiceToBeInitialized = true;
            }
            // Lets check compatibility with latest service infos
            // if none of the above requirements match
            if ((!isNewServiceToBeInitialized)
               && hasBetterServiceInfoCandidate(serviceProvidersEntry.getValue(),
                  _serviceProviderTaskById.get(serviceProvider))) {
               isNewServiceToBeInitialized = true;
            }
            if (isNewServiceToBeInitialized) {
               CatalogTask task =
                  getCatalogServiceProviderInfoTask(httpClientMgr,
                     serviceProvidersEntry.getValue(), serviceProvider,
                     retryTimeout);
               // This replaces any earlier task for the provider in the map. The earlier task is
               // not cancelled and keeps running.
               _serviceProviderTaskById.put(serviceProvider, task);
               newTasks.put(serviceProvider, task);
            } else {
               // Already running service will suffice our needs
               existingTasks.put(serviceProvider,
                  _serviceProviderTaskById.get(serviceProvider));
            }
         }

         // Snapshot to exclude newer locales that might be added
         // while we're iterating over this to load new tasks
         locales.addAll(_locales);
         // A null locale, used at startup, adds nothing. Properties are then loaded only for the
         // locales already known, which are US and the JVM default.
         if (locale != null) {
            newLocale = _locales.add(locale);
         }
      }
      // End of synchronized update of _serviceProviderTaskById
      // Start all newly created tasks
      for (FutureTask<CatalogServiceProviderInfo> task : newTasks.values()) {
         // The permit is taken on the submitting thread before the task can run. Otherwise a fast
         // task could release its permit while the count is still zero and close the client under
         // tasks not yet started.
         httpClientMgr.acquirePermit();
         EXECUTOR.execute(task);
         workItems.add(task);
      }
      // This must come after every new task has its permit. From here on no permit is issued, so
      // the last releasePermit closes the client, or this call does when every task has already
      // released its permit. With no new tasks, no permit is held and getClient is never called.
      httpClientMgr.canCloseClient();
      // since its http internal this should happen before locale dependent prop
      // updation
      for (Map.Entry<String, CatalogTask> entry : newTasks.entrySet()) {
         Future<CatalogServiceProviderInfo> task = entry.getValue();
         for (Locale loc : locales) {
            Callable<Void> loadPropertiesTask =
               getLoadPropertiesTask(getDirectoryName(entry.getKey()), loc,
                  task);
            workItems.add(EXECUTOR.submit(loadPropertiesTask));
         }
      }
      // prop updation or task updation due to new locale
      if (newLocale) {
         workItems.addAll(loadProperties(locale, newTasks));
         workItems.addAll(loadProperties(locale, existingTasks));
      }
      return workItems;
   }

   private boolean hasBetterServiceInfoCandidate(
      List<ServiceInfo> newServiceInfos, CatalogTask existingProvider) {
      // Lets check if there is new service for a same service provider
      // after initialization which is better then the existing one.
      ServiceInfo candidateServiceInfo =
         extractBestServiceInfo(newServiceInfos);
      Version serviceInfoVersion =
         extractServiceInfoVersion(candidateServiceInfo);
      Version currentServiceVersion =
         existingProvider.getServiceInfoVersion();
      // A higher service version always wins. On equal service versions the resource bundle
      // version must be strictly greater, so an identical descriptor never restarts a download.
      if (serviceInfoVersion.compareTo(currentServiceVersion) < 0) {
         return false;
      } else if (serviceInfoVersion.compareTo(currentServiceVersion) > 0) {
         return true;
      } else {
         // Versions from descriptor are equal, compare resource bundle
         // versions
         return extractResourceBundleVersion(candidateServiceInfo) > existingProvider
            .getResourceBundleVersion();
      }
   }

   private List<Future<Void>> loadProperties(Locale locale,
      Map<String, ? extends FutureTask<CatalogServiceProviderInfo>> taskMap)
      throws InterruptedException {
      List<Future<Void>> workItems = new ArrayList<Future<Void>>();
      for (Map.Entry<String, ? extends FutureTask<CatalogServiceProviderInfo>> entry : taskMap.entrySet()) {
         Callable<Void> loadPropertiesTask =
            getLoadPropertiesTask(getDirectoryName(entry.getKey()), locale,
               entry.getValue());
         workItems.add(EXECUTOR.submit(loadPropertiesTask));
      }
      return workItems;
   }

   private
       Callable<Void>
       getLoadPropertiesTask(final String dirName, final Locale loc,
          final Future<CatalogServiceProviderInfo> sp) {

      // Capture threadContext (i.e. current request) so we can reconstitute
      // it inside the loading thread
      final SessionUtil.ThreadContext threadContext =
         SessionUtil.getThreadContext(true);
      return new Callable<Void>() {

         @Override
         public Void call() {
            try {
               // Set thread context for cookies to be found
               SessionUtil.setThreadContext(threadContext);
               long getCatalogInfoStartMillis = System.currentTimeMillis();
               // The log tag uses the country only, so Locale.US appears as "US" and a
               // language-only locale shows an empty country.
               String message = dirName + ":" + loc.getCountry();
               _logger.info("Loading properties for " + message);
               // This blocks until the download task ends, so a property-load task can occupy a
               // pool thread for the whole download.
               CatalogServiceProviderInfo info =
                  getServiceProviderInfo(sp);
               long getCatalogInfoMillis =
                  System.currentTimeMillis() - getCatalogInfoStartMillis;
               _logger.info("Time waiting for csp info (ms) for " + message
                  + ": " + getCatalogInfoMillis);

               // collecting approximate time for reading files from archive.
               long loadPropertiesStartMillis = System.currentTimeMillis();
               try {
                  if (info == null) {
                     // we were unable to get catalog
                     _logger.info(
                        "Unable to get catalogServiceProviderInfo for "
                           + message);
                     return null;
                  }
                  List<String> baseNames = info.getResourceBundleBaseName();
                  _propertyDictionary.loadProperties(dirName, loc, baseNames);
               } finally {
                  _logger.info("Time to load properties (ms)" + message + ": "
                     + (System.currentTimeMillis() - loadPropertiesStartMillis));
               }
            } finally {
               // Clear thread context
               SessionUtil.setThreadContext(null);
            }
            return null;
         }
      };

   }

   private static final ServiceInfo[] EMPTY_SERVICE_INFOS = new ServiceInfo[] {};

   private static ServiceInfo[]
       getServiceInfo(ComponentManagerService cmService)
          throws ComponentManagerFault {
      ServiceEndPointType serviceEndPointType = new ServiceEndPointTypeImpl();
      serviceEndPointType.setTypeId(RESOURCE_BUNDLE_ENDPOINT_TYPE);
      SearchCriteria spec = new SearchCriteriaImpl();
      spec.setEndPointType(serviceEndPointType);
      ServiceInfo[] serviceInfos = cmService.search(spec);
      if (ArrayUtil.isNullOrEmpty(serviceInfos)) {
         _logger.error(
            "Could not find ServiceInfo with " + RESOURCE_BUNDLE_ENDPOINT_TYPE);
         // An empty result is returned, not thrown, so retryUntil does not retry when the search
         // merely finds nothing. Only a ComponentManagerFault triggers a retry.
         return EMPTY_SERVICE_INFOS;
      }
      return serviceInfos;
   }

   private CatalogTask
       getCatalogServiceProviderInfoTask(
          final HttpClientManager httpClientMgr,
          final List<ServiceInfo> serviceInfosForProvider,
          final String serviceProvider, final long retryTimeout) {

      // Capture threadContext (i.e. current request) so we can reconstitute
      // it inside the loading thread
      final SessionUtil.ThreadContext threadContext =
         SessionUtil.getThreadContext(true);

      Callable<CatalogServiceProviderInfo> task =
         new Callable<CatalogServiceProviderInfo>() {
            private String _stringRepresentation;

            @Override
            public CatalogServiceProviderInfo call() throws Exception {
               // Set thread context for cookies to be found
               SessionUtil.setThreadContext(threadContext);
               CatalogServiceProviderInfo catalogSPInfo = null;
               try {
                  final HttpClient httpClient = httpClientMgr.getClient();
                  catalogSPInfo =
                     initializeCatalogServiceProviderInfo(httpClient,
                        serviceInfosForProvider, serviceProvider, retryTimeout);
               } catch (Exception e) {
                  _logger.error(
                     "Error while creating service provider: " + serviceProvider,
                     e);
               } finally {
                  // This pairs with the acquirePermit in processResourceBundles. It sits in
                  // finally so a failed download still returns its permit and the shared client
                  // can be closed.
                  httpClientMgr.releasePermit();
                  // Clear thread context
                  SessionUtil.setThreadContext(null);
               }
               return catalogSPInfo;
            }

            @Override
            public String toString() {
               if (_stringRepresentation != null) {
                  return _stringRepresentation;
               }
               // Build a representation of the tasks that contains info for
               // diagnosis. Note that this happens each time the future is
               // logged (before and after running).
               StringBuilder urls = new StringBuilder();
               // The text is built from the first service info in the list, not the best one, and
               // cached after the first call.
               ServiceInfo desc = serviceInfosForProvider.get(0);
               for (ServiceEndPoint ep : desc.getServiceEndPoints()) {
                  if (RESOURCE_BUNDLE_ENDPOINT_TYPE.equals(
                     ep.getEndPointType().getTypeId())) {
                     if (urls.length() > 0) {
                        urls.append(',');
                     }
                     urls.append(ep.getUrl());
                  }
               }

               _stringRepresentation =
                  "<" + serviceProvider + " from URLs " + urls.toString() + ">";

               return _stringRepresentation;
            }
         };

      ServiceInfo serviceInfo =
         extractBestServiceInfo(serviceInfosForProvider);
      Version version = extractServiceInfoVersion(serviceInfo);

      int resourceBundleVersion = extractResourceBundleVersion(serviceInfo);

      // The URL comes from the first service info, while both versions come from the best one.
      // isTaskAlreadyExisting matches on this URL.
      return new CatalogTask(getResourceBundleUrl(serviceInfosForProvider.get(0)),
         resourceBundleVersion, version, task);
   }

   /**
    * Going by the precedence rules for the catalog manager over serviceInfos
    * the one with the highest version and then the highest resource bundle
    * version wins.
    *
    * @param serviceInfosForProvider
    * @return the best service info; {@code null} if the list is empty.
    */
   private ServiceInfo
       extractBestServiceInfo(List<ServiceInfo> serviceInfosForProvider) {
      // An empty list gives null. Callers then build their version from null and read a bundle
      // version of -1.
      if (serviceInfosForProvider.size() == 0) {
         return null;
      }
      ServiceInfo bestServiceDescriptor =
         serviceInfosForProvider.get(0);
      Version version =
         extractServiceInfoVersion(bestServiceDescriptor);

      int resourceBundleVersion =
         extractResourceBundleVersion(bestServiceDescriptor);
      for (int i = 1; i < serviceInfosForProvider.size(); i++) {
         ServiceInfo descriptor =
            serviceInfosForProvider.get(i);
         Version currentVersion =
            extractServiceInfoVersion(descriptor);

         // Ties keep the earlier entry. The winner has the highest service version and, among
         // those, the highest bundle version; for example (1.0, 2) beats (1.0, 1), and (2.0, -1)
         // beats both.
         if (currentVersion.compareTo(version) < 0) {
            // current service info is older
            continue;
         }
         if (currentVersion.compareTo(version) > 0) {
            // current service info is newer
            version = currentVersion;
            bestServiceDescriptor = descriptor;
            resourceBundleVersion =
               extractResourceBundleVersion(descriptor);
         } else {
            // currentVersion.equals(version)
            // find best in the ResourceBundle versions
            int currentResourceBundleVersion =
               extractResourceBundleVersion(descriptor);

            if (currentResourceBundleVersion > resourceBundleVersion) {
               resourceBundleVersion = currentResourceBundleVersion;
               bestServiceDescriptor = descriptor;
            }
         }

      }
      return bestServiceDescriptor;
   }

   private Version extractServiceInfoVersion(ServiceInfo serviceInfo) {
      if (serviceInfo == null) {
         return new Version(null);
      }
      return new Version(serviceInfo.getServiceVersion());
   }

   private CatalogServiceProviderInfo
       initializeCatalogServiceProviderInfo(
          final HttpClient httpClient,
          List<ServiceInfo> serviceInfosForProvider, String serviceProvider,
          long retryTimeout) {

      CatalogServiceProviderInfo.Spec catalogSpecBuilder =
         new CatalogServiceProviderInfo.Spec();

      ServiceInfo bestServiceInfo =
         extractBestServiceInfo(serviceInfosForProvider);

      Version bestServiceVersion =
         extractServiceInfoVersion(bestServiceInfo);
      int bestResourceBundleVersion =
         extractResourceBundleVersion(bestServiceInfo);
      for (ServiceInfo currentServiceInfo : serviceInfosForProvider) {
         Version currentVersion =
            extractServiceInfoVersion(currentServiceInfo);
         // Service infos older than the best one are skipped. Equal ones stay, so every endpoint
         // at the top version can act as an alternative download URL.
         if (bestServiceVersion.compareTo(currentVersion) > 0) {
            // current service has not reached the equal version of the best one
            continue;
         }
         // the ep present is the end point with given Service Id
         // go through all service end points
         // find res bundle
         for (ServiceEndPoint endPoint : currentServiceInfo.getServiceEndPoints()) {
            if (!endPoint.getEndPointType().getTypeId().equals(
               RESOURCE_BUNDLE_ENDPOINT_TYPE)) {
               // Search for resource bundle endpoint
               continue;
            }
            int currentResourceBundleVersion =
               extractResourceBundleVersion(endPoint);
            // Endpoints below the best bundle version are dropped. All remaining URLs are saved in
            // order, and the first one becomes the origin URL that downloadResourceBundle tries
            // first.
            if (currentResourceBundleVersion < bestResourceBundleVersion) {
               // the current resource bundle version is smaller that the max
               // one
               continue;
            }
            // Save end points that match the max resource version
            catalogSpecBuilder.resourceURLs.add(new CatalogServiceProviderInfo.ResourceURL(
               endPoint.getUrl(), endPoint.getSslTrust()));
            // productId and service typeId are not set yet, get them from the
            // any of the available SDKs (max version)
            if (catalogSpecBuilder.productId == null) {
               catalogSpecBuilder.productId =
                  currentServiceInfo.getServiceType().getProductId();
            }
            if (catalogSpecBuilder.typeId == null) {
               catalogSpecBuilder.typeId =
                  currentServiceInfo.getServiceType().getTypeId();
            }
            // Base names come from the first accepted endpoint only. Later endpoints for the same
            // provider only add URLs.
            if (catalogSpecBuilder.resourceBundleBaseNames.isEmpty()) {
               String baseName = null;
               ServiceEndPointData[] endPointDataArray =
                  endPoint.getEndPointData();
               if (endPointDataArray != null) {
                  for (ServiceEndPointData endPointData : endPointDataArray) {
                     if (endPointData.getKey().equals(RESOURCE_BUNDLE_BASENAME)) {
                        baseName = endPointData.getValue();
                        break;
                     }
                  }
                  if (baseName == null || baseName.isEmpty()) {
                     _logger.error("Resource Bundle base name not set for "
                        + catalogSpecBuilder.productId);
                  } else {
                     // Multiple base names are separated by ':'. "a.b:c.d" gives a.b and c.d, and
                     // empty pieces such as in "a::b" are dropped by StringTokenizer.
                     StringTokenizer tokenizer =
                        new StringTokenizer(baseName,
                           RESOURCE_BUNDLE_BASENAME_DELIMITER);
                     while (tokenizer.hasMoreTokens()) {
                        catalogSpecBuilder.resourceBundleBaseNames.add(tokenizer.nextToken());
                     }
                  }
               } else {
                  _logger.warn("Resource EndPointData not available for  "
                     + endPoint.getUrl());
               }
            }
         }
      }
      _logger.debug("Initiating download for service provider "
         + serviceProvider);
      final String fileName =
         // TODO change file name to reflect version
         getDirectoryName(serviceProvider);

      final CatalogServiceProviderInfo.Spec serviceInfoBuilder =
         catalogSpecBuilder;
      Callable<Boolean> downloadTask = new Callable<Boolean>() {

         // Failure is reported only by exception, which is what makes retryUntil try again.
         @Override
         public Boolean call() throws Exception {
            downloadResourceBundle(httpClient, fileName, serviceInfoBuilder);
            return true;
         }
      };
      // The download uses the retry budget of the caller. Zero, as from sessionStarted or
      // addResourceBundle, means a single attempt. On a false result the task returns null, which
      // marks it as failed for later checks.
      boolean resourceBundleDownloaded = retryUntil(String.format(
         "downloadResourceBundle(%s from %s)", serviceProvider,
         serviceInfoBuilder.resourceURLs.get(0).resourceURI), downloadTask, false,
         retryTimeout);
      if (resourceBundleDownloaded) {
         return new CatalogServiceProviderInfo(serviceInfoBuilder);
      }
      _logger.warn(String.format("Failed to download %s from %s.", fileName,
         serviceInfoBuilder.resourceURLs.get(0).resourceURI));
      return null;
   }

   /**
    * Helper API to get the name of the zip file for a given service provider.
    *
    * @param serviceProvider
    */
   private static String getDirectoryName(String serviceProvider) {
      // This is the archive path, not a folder. Provider "p.t" maps to CATALOG_FOLDER + "p.t.zip".
      // The same path is the key given to loadProperties, so download and load must agree on it.
      return CATALOG_FOLDER + serviceProvider + FILE_FORMAT;
   }

   private static CatalogServiceProviderInfo getServiceProviderInfo(
      Future<CatalogServiceProviderInfo> catalogSP) {
      try {
         // Null means the download failed, threw or was interrupted. The interrupt flag is
         // restored so callers can still see it.
         return catalogSP.get();
      } catch (ExecutionException e) {
         _logger.error("Error while getting catalog service info", e.getCause());
      } catch (InterruptedException e) {
         _logger.info("Interrupted while waiting for CMCatalog download");
         Thread.currentThread().interrupt();
      }
      return null;
   }

   private void
       downloadResourceBundle(
          HttpClient httpClient, final String fileName,
          CatalogServiceProviderInfo.Spec catalogInfoBuilder)
             throws Exception {

      long startTime = System.currentTimeMillis();
      Exception caughtException = null;
      CatalogServiceProviderInfo.ResourceURL originResourceBundleUrl =
         catalogInfoBuilder.resourceURLs.get(0);
      // will pick alternative if origin fails
      CatalogServiceProviderInfo.ResourceURL accessedBundleUrl =
         catalogInfoBuilder.getNextResourceUrl();

      final URI resourceURI = accessedBundleUrl.resourceURI;
      final String[] certificatesList = accessedBundleUrl.sslTrust;
      try {
         // This is a reference comparison. It tells whether getNextResourceUrl returned the first
         // listed URL or an alternative, and only affects what is logged.
         if (originResourceBundleUrl != accessedBundleUrl) {
            _logger.info("downloadResourceBundle: Trying "
               + originResourceBundleUrl.resourceURI + " via alternative "
               + resourceURI);
         } else {
            _logger.info("downloadResourceBundle: Trying " + resourceURI);
         }
         executeDownload(httpClient, fileName, resourceURI);
      } catch (Exception e) {
         caughtException = e;
      }
      // The second attempt is made only after an SSL handshake failure and only when the endpoint
      // lists sslTrust certificates. It pins the thumbprint of the first certificate instead of
      // using the keystore-backed client.
      if (caughtException instanceof SSLHandshakeException
         && !ArrayUtil.isNullOrEmpty(certificatesList)) {
         try {
            _logger
               .info("downloadResourceBundle: Failed to download resource bundle "
                  + fileName + " from " + resourceURI
                  + ". Retry using sslTrust.");
            executeDownload(fileName, resourceURI, certificatesList);
            caughtException = null;
         } catch (Exception e) {
            caughtException = e;
         }
      }
      // A failed download is tolerated when a file from an earlier run already exists at fileName,
      // and that older archive is used. Without a local copy the exception propagates, so
      // retryUntil tries again until its deadline.
      if (caughtException != null) {
         if (new File(fileName).exists()) {
            _logger.warn(String.format(
               "downloadResourceBundle: Download %s from %s failed, but previous local cache exists and will be used. Error message is: %s",
               fileName, resourceURI, caughtException.toString()));
         } else {
            throw caughtException;
         }
      } else {
         long endTime = System.currentTimeMillis();
         _logger
            .info("downloadResourceBundle: Took (ms) for the resource bundle "
               + fileName + "," + resourceURI + ": " + (endTime - startTime));
      }
   }

   private void executeDownload(HttpClient httpClient, String fileName,
      URI resourceURI) throws Exception {
      final HttpResponse response =
         CmLocalizationUtil.executeRequest(httpClient, resourceURI,
            _ngcSolutionUser.getLoggedInToken(),
            _ngcSolutionUser.getPrivateKey());
      final int statusCode =
         response.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
         // The body is drained before throwing so the connection behind the shared client is
         // released.
         EntityUtils.consumeQuietly(response.getEntity());
         throw new HttpException("HttpStatus is not SC_OK. statusCode = "
            + statusCode);
      }
      File resourceZipFile = new File(fileName);
      InputStream inputStream = response.getEntity().getContent();
      try {
         FileUtil.writeFile(inputStream, resourceZipFile);
      } catch (Throwable e) {
         // A partly written archive is removed so the earlier-cache fallback in
         // downloadResourceBundle is not fooled by a truncated file. An error is logged only when
         // the delete fails and the file is still there.
         if (!resourceZipFile.delete() && resourceZipFile.exists()) {
            _logger.error(new StringBuilder().append("Failed to write file ")
               .append(resourceZipFile.getAbsolutePath())
               .append(". Failed to delete it either. ")
               .append("A file with corrupt contents is left behind.")
               .toString(), e);
         }
         throw e;
      }
      // The entity is consumed after writing to release the connection back to the shared client.
      EntityUtils.consume(response.getEntity());
      _logger.info("executeDownload: ResourceBundle "
         + resourceURI
         + " download succeeded with Status Code: " + statusCode);
   }

   private void executeDownload(String fileName, URI resourceURI,
      String[] certificatesList) throws Exception {
      final Map<String, String> httpHeaders =
         SsoOverRestHelper.calcAuthHeader(
            new SsoOverRestRequest(Request.Method.GET,
               resourceURI.toURL(), null), _ngcSolutionUser.getPrivateKey(),
            _ngcSolutionUser.getLoggedInToken(), HEADER_CHUNK_SIZE);

      // Without an auth header the request is not sent.
      if (httpHeaders == null) {
         throw new Exception(
            "Error in determining authentication header for " + resourceURI);
      }
      String sslTrust = CertificateUtil.getThumbprint(certificatesList[0]);

      InputStream inputStream =
         new SSLBuilder()
            .sslConfigurationProvider(this._sslConfigurationProvider)
            .thumbprint(sslTrust)
            .buildHttpClientIgnoreErrors()
            .executeMethodResponseAsStream(resourceURI.toURL().toString(),
               null, httpHeaders);
      File resourceZipFile = new File(fileName);
      try {
         FileUtil.writeFile(inputStream, resourceZipFile);
      } catch (Throwable e) {
         resourceZipFile.delete();
         throw e;
      }
      _logger.info("ResourceBundle " + resourceURI + " downloaded successfully");
   }

   private boolean isTaskAlreadyExisting(URI url)
      throws InterruptedException {

      for (CatalogTask task : _serviceProviderTaskById.values()) {

         if (task.getUrl().equals(url)) {
            // A URL whose task finished with a null result may be queued again. Any other task for
            // the same URL, running or done, makes addResourceBundle skip the bundle.
            if (task.isFailed()) {
               // allow execution, so not overhead in method
               return false;
            }
            return true;
         }
      }
      return false;
   }

   private URI getResourceBundleUrl(ServiceInfo serviceInfo) {
      ServiceEndPoint endPoint = getResourceBundleEndpoint(serviceInfo);
      if (endPoint != null) {
         return endPoint.getUrl();
      }
      return null;
   }

   /**
    * Obtains resource bundle end point data from given service info.
    *
    * @param serviceInfo service info
    * @return end point data value for property
    *         {@link #RESOURCE_BUNDLE_ENDPOINT_TYPE}; {@code null} if not
    *         found.
    */
   private static ServiceEndPoint getResourceBundleEndpoint(
      ServiceInfo serviceInfo) {
      // Null endpoints are skipped and the first resource-bundle endpoint wins.
      for (ServiceEndPoint ep : serviceInfo.getServiceEndPoints()) {
         if (ep == null) {
            // Ignore null service end points
            continue;
         }

         if (RESOURCE_BUNDLE_ENDPOINT_TYPE.equals(
            ep.getEndPointType().getTypeId())) {
            // Search for resource bundle endpoint
            return ep;
         }
      }

      // Resource bundle endpoint not found
      return null;
   }

   private static <R> R retryUntil(String comment, Callable<R> action,
      R defaultResult, long retryTimeout) {
      // The deadline is fixed once, so sleeps and failed calls all count against one budget. With
      // retryTimeout 0 the action runs exactly once and the first exception yields defaultResult.
      long endTime = System.currentTimeMillis() + retryTimeout;
      for (;;) {
         try {
            // Every exception is swallowed here and turned into a retry or the default result.
            // Callers see failure only as defaultResult, such as false for a download or an empty
            // array for service infos.
            return action.call();
         } catch (Exception e) {
            long timeLeft = endTime - System.currentTimeMillis();
            if (timeLeft <= 0) {
               // stop trying
               _logger.warn(String.format(
                  "Invoking '%s' unsuccessful, retry time left = None. Returning default result, reason = %s",
                  comment, e.toString()));
               break;
            }
            if (_logger.isDebugEnabled()) {
               _logger.debug(String.format(
                  "Invoking '%s' unsuccessful, retry time left = %d, reason = %s",
                  comment, timeLeft, e.toString()), e);
            } else {
               _logger.info(String.format(
                  "Invoking '%s' unsuccessful, retry time left = %d, reason = %s",
                  comment, timeLeft, e.toString()));
            }
            // The sleep never exceeds the time left, so the loop cannot overshoot the deadline by
            // a whole retry slice.
            BlockingUtil.sleep(Math.min(timeLeft,
               Config.CM_CATALOG_MANAGER_BUNDLE_DOWNLOAD_RETRY_SLICE));
         }
      }
      return defaultResult;
   }

   /**
    * Acts as a record to be associated with a CatalogServiceProviderInfo
    * retrieval task.
    */
   static class CatalogTask extends
         FutureTask<CatalogServiceProviderInfo> {

      private final URI _url;
      private final int _resourceBundleVersion;
      private final Version _serviceVersion;

      /**
       * @param url resource bundle URL for the service
       * @param resourceBundleVersion resource bundle version of the service
       * @param serviceVersion service info version
       * @param task catalog service provider info task
       */
      CatalogTask(URI url, int resourceBundleVersion,
         Version serviceVersion,
         Callable<CatalogServiceProviderInfo> task) {
         super(task);
         this._url = url;
         this._resourceBundleVersion = resourceBundleVersion;
         this._serviceVersion = serviceVersion;
      }

      public URI getUrl() { return this._url; }

      public int getResourceBundleVersion() { return _resourceBundleVersion; }

      public Version getServiceInfoVersion() { return _serviceVersion; }

      public boolean isFailed() throws InterruptedException {
         try {
            // Downloads catch their own exceptions and return null, so a failed task shows up as a
            // completed task with a null result. An ExecutionException is not counted as failed
            // here. get() does not block because isDone was checked first.
            return super.isDone() && super.get() == null;
         } catch (ExecutionException e) {
            return false;
         }
      }
   }

   /**
    * Maintains an instance of httpClient for sharing among multiple Threads.
    * This class allows delayed closing of HttpClient. HttpClient once
    * closed leads to unpredictable behaviour. Since multiple threads use
    * the same instance, it's treated as though the instance is unwanted only
    * when it's determined that no permits are acquired on it, and that no new
    * permits will be issued.
    */
   @ThreadSafe
   private class HttpClientManager {

      /**
       * volatile makes the first, unsynchronized check in getClient see a fully built client.
       */
      @GuardedBy("this")
      private volatile CloseableHttpClient _client =
         null;

      /**
       * flag to determine if HttpClient can be closed as no new permits will
       * be
       * obtained.
       */
      @GuardedBy("this")
      private boolean _canCloseClient;

      /**
       * Tracks how many threads have obtained permits to use the same client.
       */
      @GuardedBy("this")
      private int _countPermits = 0;

      /**
       * Constructor.
       */
      HttpClientManager() {
         _canCloseClient = false;
      }

      /**
       * Provides the HttpClient instance to the threads. If no instance
       * exists,
       * it creates one. Since no delicate object is being guarded, the HTTP
       * field
       * with double checked locking is sufficient. Allocating shared
       * resource on a local variable prevents NPE in the case of the overall
       * shut down of the client and subsequent downloads, where HTTP method
       * try to access the already closed client.
       *
       * @return instance of HttpClient
       */
      CloseableHttpClient getClient() {
         // 1st check
         final CloseableHttpClient temp = _client;
         if (temp != null) {
            return temp;
         }
         CloseableHttpClient temp2;
         // The second check under the monitor ensures only one client is built when several tasks
         // call getClient at once.
         synchronized (HttpClientManager.this) {
            // 2nd check
            temp2 = _client;
            if (temp2 != null) {
               return temp2;
            }
            final String trustStorePass = _ksService.getKeyStorePassword();
            // A null keystore password is passed on as a null char array.
            final char[] password =
               trustStorePass != null ? trustStorePass.toCharArray()
                  : null;
            temp2 =
               _client =
                  CmLocalizationUtil.createHttpClient(_sslConfigurationProvider,
                     _ksService.getKeyStore(), password, _ksService.getKeyStore());
         }
         return temp2;
      }

      /**
       * Threads acquiring use permission from the system increment the count
       * here.
       */
      synchronized void acquirePermit() {
         _countPermits++;
      }

      /**
       * Threads releasing permission from the system after the permissible
       * duration, decrement the count. This method also takes care of closing
       * the HttpClient instance, if no permits are acquired and no more
       * permits will be given out.
       */
      void releasePermit() {
         boolean clientToBeClosed = false;
         CloseableHttpClient unwantedClient = null;
         int permitsInFlight;
         synchronized (this) {
            // The client is closed only once canCloseClient has been called and the last
            // outstanding permit comes back. Both checks happen under the same monitor, so a
            // permit acquired before canCloseClient always keeps the client open until it is
            // released. _client is nulled, so a later getClient on this manager builds a new
            // client instead of returning the closed one.
            permitsInFlight = --_countPermits;
            if (_canCloseClient && permitsInFlight <= 0) {
               clientToBeClosed = true;
               unwantedClient = _client;
               _client = null;
            }
         }
         if (_logger.isDebugEnabled()) {
            _logger.debug("After releasing a permit, "
               + "the number of acquired HttpClient permits is: " + permitsInFlight);
         }
         if (clientToBeClosed) {
            _logger.info("The HttpClient is no longer used. Will Close it.");
            StreamUtil.close(unwantedClient);
         }
      }

      /**
       * Once set, this implies that no new threads will obtain permission on
       * HttpClient instance.
       */
      synchronized void canCloseClient() {
         _canCloseClient = true;
         if (_countPermits <= 0 && _client != null) {
            StreamUtil.close(_client);
            _client = null;
         }
      }
   }

   /**
    * This holds the futures a sync must wait on: downloads first, then property loads.
    */
   private static class SyncWorkItems extends ArrayList<Future<?>> {
      private static final long serialVersionUID = -1L;
   }
}
